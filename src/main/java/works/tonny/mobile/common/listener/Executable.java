/*
 * Contract for a task that takes any number of arguments and returns an untyped result.
 */
package works.tonny.mobile.common.listener;

public interface Executable {
    Object execute(Object... params);
}
