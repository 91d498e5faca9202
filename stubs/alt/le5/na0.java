/* Stand-in for the host app's timeline content (alternate layout). */
package le5;

public class na0 {
}
