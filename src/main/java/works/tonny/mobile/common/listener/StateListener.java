/*
 * Receives state changes. State wraps one int, read through intValue and reachable by subclasses
 * through the protected field.
 */
package works.tonny.mobile.common.listener;

public interface StateListener {
    void onStateChanged(State state);

    class State {
        protected int value;

        public State(int value) {
            this.value = value;
        }

        public int intValue() {
            return this.value;
        }
    }


}
