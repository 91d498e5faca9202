/* Stand-in for the host app's plugin update task (alternate layout). */
package v96;

public class t {
    public boolean n;
}
