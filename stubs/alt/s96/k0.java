/* Stand-in for the host app's plugin manager holder (alternate layout). */
package s96;

public class k0 {
    public static i0 b;
}
