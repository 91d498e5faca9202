/* Stand-in for the host app's ABI holder (plain layout). */
package g96;

public class a {
    public static String b;
}
