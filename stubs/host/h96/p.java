/* Stand-in for the host app's plugin manager (plain layout). */
package h96;

public class p extends e96.i0 {
    public t c;
}
