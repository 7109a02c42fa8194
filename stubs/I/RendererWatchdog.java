// Stand-in for the WebView compatibility layer's renderer client registration: hands on to the
// platform's WebViewRenderProcessClient (API 29).
package I;

import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

public final class RendererWatchdog {
    public static void setRendererClient(WebView webView, WebViewRendererClient client) {
        webView.setWebViewRenderProcessClient(new WebViewRenderProcessClient() {
            @Override
            public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) {
                client.onRenderProcessUnresponsive(view, new RenderProcessGoneDetail());
            }

            @Override
            public void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) {
                client.onRenderProcessResponsive(view, new RenderProcessGoneDetail());
            }
        });
    }
}
