// Stand-in for the WebView compatibility layer's dark-mode settings: hands on to the platform's
// WebSettings.
package I;

import android.webkit.WebSettings;

public final class DarkModeHelper {
    public static void setAlgorithmicDarkening(WebSettings settings, boolean allowed) {
        settings.setAlgorithmicDarkeningAllowed(allowed);
    }

    public static void setForceDark(WebSettings settings, int mode) {
        settings.setForceDark(mode);
    }
}
