/* Stand-in for the host app's core download listener type (plain layout). */
package e96;

public interface d {
}
