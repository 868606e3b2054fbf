/*
 * Provides a static init method whose body does nothing.
 */
package app.landing;

public abstract class PlaceholderHelper {
    public static void init() {
    }
}
