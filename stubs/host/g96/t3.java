/* Stand-in for the host app's loaded core info (plain layout). */
package g96;

public class t3 {
    public int a;
}
