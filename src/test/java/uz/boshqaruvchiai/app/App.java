package uz.boshqaruvchiai.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The app started as Android starts it, and the page's side of the BoshqaruvchiApp bridge. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private App(Intent launch) {
        try {
            Start.device();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    static App launcher() {
        return new App(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static App with(Intent launch) {
        return new App(launch);
    }

    /** A VIEW intent for the URI, as a link or the sign-in return brings it. */
    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    ShadowWebView web() {
        return shadowOf(webView());
    }

    String loaded() {
        return web().getLastLoadedUrl();
    }

    /** The page's call of BoshqaruvchiApp.name(args...). */
    Object call(String name, Object... args) {
        Object js = web().getJavascriptInterface("BoshqaruvchiApp");
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(js, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /**
     * Runs the page's calls, then what they queued on the main thread a task at a time, and returns
     * the scripts evaluated meanwhile.
     */
    List<String> told(Runnable calls) {
        List<String> seen = new ArrayList<>();
        webView().evaluateJavascript("", null);
        calls.run();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            String now = web().getLastEvaluatedJavascript();
            if (!now.isEmpty()) seen.add(now);
            webView().evaluateJavascript("", null);
            if (main.isIdle()) return seen;
            main.runOneTask();
        }
    }

    /** Waits for the app's threads of that name to end. */
    static void join(String thread) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (thread.equals(t.getName())) {
                try {
                    t.join(30_000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
