// Stand-in for the obfuscator's runtime hook (not the real SDK): it decodes nothing and does nothing.
package unnamed;

import android.app.Activity;

public final class u5104 {
    private u5104() {
    }

    public static void 三(Activity activity) {
    }
}
