package jp.selmelor.base.state;

/**
 * Shared state that a module's controller resets when it starts over. This app's controller keeps
 * all of its state itself, so there is nothing here to clear.
 */
public final class StateHolder {

    /**
     * Calling it has no effect, so callers may call it at any time.
     */
    public static void reset() {
    }
}
