// Stand-in for the WebView compatibility layer's feature check: answers from the platform's own
// WebView API level.
package I;

import android.os.Build;

public final class FeatureFlags {
    public static boolean isEnabled(String name) {
        switch (name) {
            case "WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE":
            case "FORCE_DARK":
                return Build.VERSION.SDK_INT >= 29;
            case "ALGORITHMIC_DARKENING":
                return Build.VERSION.SDK_INT >= 33;
            default:
                return false;
        }
    }
}
