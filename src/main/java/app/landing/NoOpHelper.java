package app.landing;

/**
 * Holds only a static method, and being abstract it cannot be instantiated.
 */
public abstract class NoOpHelper {
	// intentionally does nothing
	public static void noOp() {}
}
