/*
 * Robolectric tests for Application's process-wide hooks. They cover tracking of the resumed
 * Activity, turning off algorithmic darkening in every WebView, reporting an unresponsive
 * renderer, and a delayed page check that runs JavaScript in the visible WebView and reports
 * through toasts and SS_DIAG log entries. The two nested shadows keep state that Robolectric would
 * otherwise drop, so the tests can read it back or drive it. The tests act as the renderer by
 * calling the captured render-process client directly. freshProcess resets Application's static
 * state before each test, so each test starts as if in a new process.
 */
package com.obrinor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcessClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering both shadows here means every WebView and WebSettings created in these tests is
 * backed by them, including those the Application code touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApplicationTest.RendererWebView.class, ApplicationTest.DarkeningSettings.class})
public class ApplicationTest {
    /** Plays the renderer's part: keeps the render-process client that Robolectric drops. */
    @Implements(WebView.class)
    public static class RendererWebView extends ShadowWebView {
        /**
         * Stays null until the app installs a client, so renderer() returns null for a WebView the
         * app never saw.
         */
        private WebViewRenderProcessClient client;
        /**
         * Static because the method is static. It stays false unless the app enables debugging,
         * which startTracksTheResumedActivity takes as the release behaviour.
         */
        private static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void setWebViewRenderProcessClient(WebViewRenderProcessClient client) {
            this.client = client;
        }
    }

    /** Records algorithmic darkening, which Robolectric's settings drop; allowed until set. */
    @Implements(WebSettings.class)
    public static class DarkeningSettings extends ShadowWebSettings {
        /**
         * Starting at true means a false reading can only come from the app turning darkening off.
         */
        private boolean allowed = true;

        @Implementation
        protected void setAlgorithmicDarkeningAllowed(boolean allowed) {
            this.allowed = allowed;
        }

        @Implementation
        protected boolean isAlgorithmicDarkeningAllowed() {
            return allowed;
        }
    }

    // The same text is expected in the toast and in the on-screen panel.
    private static final String UNRESPONSIVE = "WebView 渲染进程无响应(unresponsive)";

    @Before
    public void freshProcess() {
        // A null visibleActivity means no activity is visible.
        ReflectionHelpers.setStaticField(Application.class, "visibleActivity", null);
        // If this flag were left set from an earlier test, the 8-second page check would never be
        // scheduled again. pageCheckWithoutVisibleActivityRunsOncePerProcess shows that it
        // otherwise runs only once.
        ReflectionHelpers.setStaticField(Application.class, "webViewCheckScheduled", false);
    }

    private static ActivityController<Activity> show(View content) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // The content is set after create and before start and resume, so the views are in the
        // window by the time the activity resumes. A null content leaves the default empty layout.
        if (content != null) controller.get().setContentView(content);
        return controller.start().resume();
    }

    private static WebView webView() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The page check reports this URL back in its toast text.
        webView.loadUrl("https://a.test/");
        return webView;
    }

    private static WebViewRenderProcessClient renderer(WebView webView) {
        return ((RendererWebView) Shadow.extract(webView)).client;
    }

    private static Object visible() {
        return ReflectionHelpers.getStaticField(Application.class, "visibleActivity");
    }

    @Test
    public void startTracksTheResumedActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertFalse("a release build's WebViews are not inspectable", RendererWebView.debugging);
        // Two activities are resumed, so visibleActivity follows the later one. Pausing the first
        // activity leaves it unchanged, because only pausing the visible activity clears it.
        ActivityController<Activity> first = show(null);
        ActivityController<Activity> second = show(null);
        assertSame(second.get(), visible());
        first.pause();
        assertSame(second.get(), visible());
        second.pause();
        assertNull(visible());
    }

    @Test
    public void darkModeIsTurnedOffInEveryWebView() {
        WebView outer = webView();
        WebView inner = webView();
        // inner sits one ViewGroup deeper than outer, which proves the search descends into child
        // layouts and doesn't stop at direct children.
        FrameLayout content = new FrameLayout(outer.getContext()), nested = new FrameLayout(outer.getContext());
        nested.addView(inner);
        content.addView(outer);
        content.addView(nested);
        show(content);
        assertFalse(outer.getSettings().isAlgorithmicDarkeningAllowed());
        assertFalse(inner.getSettings().isAlgorithmicDarkeningAllowed());
    }

    @Test
    public void watchdogReportsOnlyAnUnresponsiveRenderer() {
        WebView webView = webView();
        show(webView);
        // A responsive report must not produce a toast; only the unresponsive callback does.
        renderer(webView).onRenderProcessResponsive(webView, null);
        assertEquals(0, ShadowToast.shownToastCount());
        renderer(webView).onRenderProcessUnresponsive(webView, null);
        assertEquals(UNRESPONSIVE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diagnosticKeepsOnePanelOnTheVisibleActivityOnly() {
        WebView webView = webView();
        ActivityController<Activity> controller = show(webView);
        renderer(webView).onRenderProcessUnresponsive(webView, null);
        // The second report must not add a second panel. Removing the one found leaves none with
        // the tag.
        renderer(webView).onRenderProcessUnresponsive(webView, null);
        ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        TextView panel = decor.findViewWithTag("ss-diagnostic");
        assertEquals(UNRESPONSIVE, panel.getText().toString());
        decor.removeView(panel);
        assertNull(decor.findViewWithTag("ss-diagnostic"));

        controller.pause();
        renderer(webView).onRenderProcessUnresponsive(webView, null);
        // Three reports give three SS_DIAG entries but only two toasts.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(3, ShadowLog.getLogsForTag("SS_DIAG").size());
    }

    @Test
    public void pageCheckShowsTheAnswer() {
        WebView webView = webView();
        show(webView);
        // After 8 seconds the check has evaluated JavaScript. The test answers "complete" through
        // the captured callback, then idles 3 more seconds past the timeout, and the answer is
        // still the latest toast.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("complete");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("url=https://a.test/\nstate=complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCheckWarnsWhenTheAnswerNeverComes() {
        show(webView());
        // 11 = 8 + 3: the check fires at 8 seconds, gets no callback, and warns once the 3-second
        // wait ends.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals("url=https://a.test/\nevaluateJavascript 3秒内没回调，WebView renderer 可能已卡死/崩溃",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCheckWithoutWebView() {
        show(null);
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // When no WebView is found, the message names the activity's class.
        assertEquals("8s 后在当前 Activity 里没找到 WebView：android.app.Activity",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCheckWithoutVisibleActivityRunsOncePerProcess() {
        // The activity is paused at once, so no activity is visible when the check fires and it
        // only logs.
        show(null).pause();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("8s 后没有可见的 Activity(visibleActivity=null)",
                ShadowLog.getLogsForTag("SS_DIAG").get(0).msg);

        show(null);
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // A second activity and 8 more seconds add no entry, because the check is scheduled once
        // per process.
        assertEquals(1, ShadowLog.getLogsForTag("SS_DIAG").size());
    }
}
