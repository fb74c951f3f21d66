/*
 * Empty class with no members, so it holds no state and does nothing.
 */
package works.tonny.mobile.common.picker;

public class ProvinceCityPicker {
}
