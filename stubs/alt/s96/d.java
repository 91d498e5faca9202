/* Stand-in for the host app's core download listener type (alternate layout). */
package s96;

public interface d {
}
