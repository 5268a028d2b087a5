/*
 * Stand-in for the web player page: starts the app under Robolectric and reads lines from standard
 * input. name(args), with JSON literal args, calls that JavascriptInterface method of the bridge as
 * the page's JavaScript does (or, when the bridge has none, that method of the application) and
 * prints what it returns; after each line the main looper runs a little and every script that the
 * app ran in the page is printed as "js> ...". Host words for the user and the device: wait(ms),
 * key(code), click("text") and type("text") in the open dialog, screen(), usb("image"), boot(),
 * crash(), modes(rate, ...) sets the display's supported refresh rates (modes 1, 2, ... in that order) and
 * answers the mode that the window asks for. The device's external storage is the folder PAGE_STORAGE
 * (default target/storage).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivan.ott_play.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, UsbStick.class})
public class Page {

    /** Keeps every script that the app runs in the page, in order. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        public static final List<String> run = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Page.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    ActivityController<MainActivity> controller;

    /** Runs the main looper for ms of the device's time, letting the players' threads work. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the public method of that name and argument count on target, converting JSON values. */
    public static Object call(Object target, String name, JSONArray a, boolean bridgeOnly) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != a.length()
                    || bridgeOnly && !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] v = new Object[a.length()];
            for (int i = 0; i < v.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                v[i] = t == int.class ? a.getInt(i) : t == boolean.class ? a.getBoolean(i) : a.getString(i);
            }
            Object r = m.invoke(target, v);
            return m.getReturnType() == void.class ? "" : String.valueOf(r);
        }
        return null;
    }

    public static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static String text(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Clicks the button, text or list row of the open dialog that shows text; prints the dialog's texts when text is null. */
    public static boolean dialog(String text, String type) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return false;
        for (View v : views(d.getWindow().getDecorView(), new ArrayList<>())) {
            if (type != null && v instanceof EditText) {
                ((EditText) v).setText(type);
                return true;
            }
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v.getParent() instanceof ListView) continue; // rows are read from the adapter below
            if (text == null && type == null && !text(v).isEmpty()) System.out.println("  " + text(v));
            if (text != null && text.equals(text(v))) {
                v.performClick();
                return true;
            }
            if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
                ListView l = (ListView) v;
                for (int i = 0; i < l.getAdapter().getCount(); i++) {
                    View row = l.getAdapter().getView(i, null, l);
                    if (text == null && type == null) System.out.println("  [" + text(row) + "]");
                    else if (text(row).equals(text)) return l.performItemClick(row, i, i);
                }
            }
        }
        return text == null && type == null;
    }

    @Test
    public void console() throws Exception {
        Decoders.install();
        File storage = new File(System.getenv().getOrDefault("PAGE_STORAGE", "target/storage"));
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.println("page: started, " + shadowOf((WebView) webView()).getLastLoadedUrl());
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int p = line.indexOf('(');
            String name = p < 0 ? line : line.substring(0, p).trim();
            JSONArray a = new JSONArray("[" + (p < 0 ? "" : line.substring(p + 1, line.lastIndexOf(')'))) + "]");
            Object out = null;
            try {
                switch (name) {
                    case "wait": idle(a.getLong(0)); out = ""; break;
                    case "key":
                        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, a.getInt(0)));
                        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, a.getInt(0)));
                        out = ""; break;
                    case "click": out = dialog(a.getString(0), null) ? "" : "no such text"; break;
                    case "type": out = dialog(null, a.getString(0)) ? "" : "no text field"; break;
                    case "screen": out = dialog(null, null) ? "" : "no dialog"; break;
                    case "usb": out = UsbStick.attach(app, a.getString(0)).getDeviceName(); break;
                    case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); out = ""; break;
                    case "crash":
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                                new RuntimeException("crash from the page console"));
                        out = ""; break;
                    case "modes":
                        android.view.Display.Mode[] modes = new android.view.Display.Mode[a.length()];
                        for (int i = 0; i < modes.length; i++)
                            modes[i] = new android.view.Display.Mode(i + 1, 1920, 1080, (float) a.getDouble(i));
                        if (modes.length > 0) ShadowDisplayManager.setSupportedModes(android.view.Display.DEFAULT_DISPLAY, modes);
                        out = "preferred mode " + controller.get().getWindow().getAttributes().preferredDisplayModeId; break;
                    default:
                        out = call(bridge(), name, a, true);
                        if (out == null) out = call(app, name, a, false);
                }
            } catch (Exception e) {
                out = "error: " + (e.getCause() != null ? e.getCause() : e);
                if (System.getenv("PAGE_TRACE") != null) e.printStackTrace();
            }
            System.out.println(out == null ? "no such method: " + name : "< " + out);
            idle(20);
            for (String s : Scripts.run) System.out.println("js> " + s);
            Scripts.run.clear();
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
                System.out.println("activity finished");
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("started: " + started);
                if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())
                        && controller.get().isDestroyed()) {
                    controller = Robolectric.buildActivity(MainActivity.class, started).setup();
                }
            }
        }
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    View webView() {
        for (View v : views(controller.get().getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof WebView) return v;
        return null;
    }

    Object bridge() {
        return shadowOf((WebView) webView()).getJavascriptInterface("JSAppInterface");
    }
}
