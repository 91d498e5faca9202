/* Stand-in for the host app's loaded core info (alternate layout). */
package u96;

public class t3 {
    public int a;
}
