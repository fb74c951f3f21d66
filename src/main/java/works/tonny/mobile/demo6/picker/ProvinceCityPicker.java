/*
 * Declares a class with no fields or methods, so it holds no behavior.
 */
package works.tonny.mobile.demo6.picker;

public class ProvinceCityPicker {
}
