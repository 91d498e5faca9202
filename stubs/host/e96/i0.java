/* Stand-in for the host app's plugin manager type (plain layout). */
package e96;

public class i0 {
}
