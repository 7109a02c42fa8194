// Stand-in for the WebView compatibility layer's renderer handed to WebViewRendererClient; the app
// uses none of its members, so it carries none.
package I;

public final class RenderProcessGoneDetail {
}
