package app.ui;

/**
 * Static holder only; being abstract, it cannot be instantiated directly.
 */
public abstract class Placeholders {

    // Intentionally does nothing.
    public static void noOp() {
    }
}
