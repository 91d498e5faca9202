/* Stand-in for the host app's plugin update task (plain layout). */
package h96;

public class t {
    public boolean n;
}
