/*
 * Runs once at process start to set up WebView diagnostics through activity lifecycle callbacks.
 * Each created or resumed activity has WebView darkening turned off. Each resume also attaches a
 * watchdog for an unresponsive renderer to the window's first WebView and schedules a one-time
 * JavaScript probe. visibleActivity is set on resume and cleared on pause. showDiagnostic reads it
 * to choose where to show a toast and an overlay panel, and only logs when it is null. The probe
 * fires 8 s after the first resume, with a follow-up 3 s later if no JavaScript result has
 * arrived.
 */
package com.obrinor.app;

import I.DarkModeHelper;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewRenderProcess;
import androidx.webkit.WebViewRenderProcessClient;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class Application extends android.app.Application {
    /**
     * Holds the activity most recently resumed and not yet paused. It is volatile so that any
     * thread reading it in showDiagnostic sees the latest value.
     */
    private static volatile Activity visibleActivity = null;
    // 弱引用集合：记录已经挂过渲染进程回调的 WebView，防止重复设置。
    private static final Set<WebView> checkedWebViews =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Set by the first call to scheduleWebViewCheck and never reset. Every resume calls it, but
     * the delayed probe runs only once per process.
     */
    private static boolean webViewCheckScheduled = false;

    /**
     * Only the first WebView found in depth-first order gets a client, so a second WebView in the
     * same window is never watched.
     */
    private static void setupRendererWatchdog(View view) {
        WebView webView = findWebView(view);
        if (webView == null || checkedWebViews.contains(webView)) {
            // 当前 window 的 decor view 里找不到 WebView（或已经设置过）——不用再重复设置。
            return;
        }
        // Because this check comes after the contains check and before add, an unsupported device
        // never records the WebView and repeats the search on every resume.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE)) {
            return;
        }
        // Recorded before the client is set so that later resumes of the same activity return
        // early.
        checkedWebViews.add(webView);

        // 只在渲染进程无响应时报警。
        WebViewCompat.setWebViewRenderProcessClient(webView, new WebViewRenderProcessClient() {
            @Override
            public void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) {
                // 渲染进程恢复响应——不报警。
            }

            @Override
            public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) {
                showDiagnostic("WebView 渲染进程无响应(unresponsive)");
            }
        });
    }

    /**
     * Recursion stops at a WebView and does not look inside it. Each resume repeats the walk, so
     * WebViews added after creation are also covered.
     */
    private static void applyDarkMode(View view) {
        if (view instanceof WebView) {
            // 优先关闭算法变暗；不支持时退回到 FORCE_DARK 并设为关闭。
            WebView webView = (WebView) view;
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                DarkModeHelper.setAlgorithmicDarkening(webView.getSettings(), false);
            } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyDarkMode(group.getChildAt(i));
            }
        }
    }

    /**
     * Depth-first, pre-order search that returns the first WebView found, or null for a tree
     * without one.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Always logs. Any UI appears only on the activity visible at call time, and that work is
     * posted to its UI thread.
     */
    private static void showDiagnostic(String message) {
        Log.e("SS_DIAG", message);
        final Activity activity = visibleActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } catch (Exception ignore) {}
            // A separate try means a failed toast does not stop the panel from being shown.
            try {
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                // 把上一次的诊断面板去掉
                TextView previous = decor.findViewWithTag("ss-diagnostic");
                // The tag lookup means at most one panel is on screen at a time.
                if (previous != null) decor.removeView(previous);

                TextView panel = new TextView(activity);
                panel.setTag("ss-diagnostic");
                panel.setText(message);
                panel.setTextColor(Color.GREEN);
                // The colour is black with alpha 0xDC, which is 220 of 255, about 86% opaque.
                panel.setBackgroundColor(0xDC000000);
                panel.setPadding(24, 60, 24, 24);
                panel.setTextSize(12);
                decor.addView(panel, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Gravity is set only if the decor view turned the plain params into
                // FrameLayout.LayoutParams when the panel was added.
                if (panel.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) panel.getLayoutParams()).gravity = Gravity.TOP;
                }
            } catch (Exception ignore) {}
        });
    }

    /**
     * Example: a first resume at t=0 runs the probe at 8 s and the timeout check at 11 s. The
     * one-element array lets both lambdas share a mutable flag.
     */
    private static void scheduleWebViewCheck() {
        if (webViewCheckScheduled) return;
        webViewCheckScheduled = true;
        // 标记 evaluateJavascript 的回调是否已经到达。
        final boolean[] responseReceived = {false};
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Activity activity = visibleActivity;
            // This happens if no activity is in the resumed state at the 8 s mark, for example
            // when the app is in the background.
            if (activity == null) {
                showDiagnostic("8s 后没有可见的 Activity(visibleActivity=null)");
                return;
            }

            WebView webView = findWebView(activity.getWindow().getDecorView());
            if (webView == null) {
                showDiagnostic("8s 后在当前 Activity 里没找到 WebView：" + activity.getClass().getName());
                return;
            }
            // The URL is captured before the script runs, so every message reports the page as it
            // was at probe time.
            String url = webView.getUrl();
            try {
                // The script returns readyState, the body's innerHTML length (or -1 without a
                // body) and href, joined by "|". A script exception is returned as a "jserr:"
                // string.
                webView.evaluateJavascript(
                        "(function(){try{return document.readyState+'|body_len:'+(document.body?document.body.innerHTML.length:-1)+'|href:'+location.href}catch(e){return 'jserr:'+e}})()",
                        state -> {
                            responseReceived[0] = true;
                            showDiagnostic("url=" + url + "\nstate=" + state);
                        });
            } catch (Exception e) {
                showDiagnostic("url=" + url + " evaluateJavascript 抛异常: " + e);
                // Returning here skips the 3 s timeout check, because the failure has already been
                // reported.
                return;
            }
            // 3 秒后再查一次——回调仍未触发，说明 renderer 可能已卡死/崩溃。
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!responseReceived[0]) {
                    showDiagnostic("url=" + url + "\nevaluateJavascript 3秒内没回调，WebView renderer 可能已卡死/崩溃");
                }
            }, 3000);
        }, 8000);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Applies to every WebView in the process and is set before any activity exists; only a
        // debuggable build lets its WebViews be inspected remotely.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                applyDarkMode(activity.getWindow().getDecorView());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // This is assigned before the watchdog and the probe so that their diagnostics can
                // target this activity.
                visibleActivity = activity;
                applyDarkMode(activity.getWindow().getDecorView());
                setupRendererWatchdog(activity.getWindow().getDecorView());
                scheduleWebViewCheck();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The comparison keeps a late pause of an older activity from clearing a newer one
                // that has already resumed.
                if (visibleActivity == activity) visibleActivity = null;
            }

            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
