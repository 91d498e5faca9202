/* Stand-in for the host app's plugin manager holder (plain layout). */
package e96;

public class k0 {
    public static i0 b;
}
