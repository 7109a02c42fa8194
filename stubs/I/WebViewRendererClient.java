// Stand-in for the WebView compatibility layer's render-process client: told when a WebView's
// renderer stops or starts responding again.
package I;

import android.webkit.WebView;

public abstract class WebViewRendererClient {
    public abstract void onRenderProcessUnresponsive(WebView view, RenderProcessGoneDetail goneDetail);

    public abstract void onRenderProcessResponsive(WebView view, RenderProcessGoneDetail goneDetail);
}
