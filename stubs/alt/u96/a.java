/* Stand-in for the host app's ABI holder (alternate layout). */
package u96;

public class a {
    public static String b;
}
