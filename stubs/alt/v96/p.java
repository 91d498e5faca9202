/* Stand-in for the host app's plugin manager (alternate layout). */
package v96;

public class p extends s96.i0 {
    public t c;
}
