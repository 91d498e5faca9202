/* Stand-in for the host app's plugin manager type (alternate layout). */
package s96;

public class i0 {
}
