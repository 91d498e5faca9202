/* Stand-in for the host app's core download state (alternate layout); b is a wall-clock time. */
package s96;

public class g0 {
    public static boolean a;
    public static long b;
}
