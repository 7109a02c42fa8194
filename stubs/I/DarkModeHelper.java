// Stand-in for androidx.webkit's WebSettingsCompat.setAlgorithmicDarkening, which goes only
// through the WebView APK and so throws where there is none, as under Robolectric: hands on to the
// platform's WebSettings.
package I;

import android.webkit.WebSettings;

public final class DarkModeHelper {
    public static void setAlgorithmicDarkening(WebSettings settings, boolean allowed) {
        // Unlike androidx, no feature check precedes this call.
        settings.setAlgorithmicDarkeningAllowed(allowed);
    }
}
