/* Stand-in for the host app's message info key (alternate layout). */
package cm5;

public class d {
}
