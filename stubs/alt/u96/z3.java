/* Stand-in for the host app's web core context holder (alternate layout). */
package u96;

import android.content.Context;

public class z3 {
    public static Context b;
}
