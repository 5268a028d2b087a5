/*
 * Base for the app's Robolectric tests. Before each test it empties the shared script record,
 * registers the decoders, builds and sets up MainActivity, and takes the bridge object from its
 * WebView. It registers "st" and "dlg" as the page's callback names, so later scripts show up in
 * scripts() as st(...) and dlg(...). Subclasses drive the bridge as the page would, wait with
 * until(), and read results from scripts(), rows() and the requests a local HttpServer records.
 * stop() shuts that server down after each test.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Decoders;
import stubs.Page;
import stubs.UsbStick;

/** Starts the app as the host does and takes the bridge from its WebView, as the page gets it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, UsbStick.class})
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    JSAppInterface page;
    HttpServer server;
    // One line per request, "method user-agent Y-FENVIVAN-COM body", in arrival order; split(" ",
    // 4) keeps the body whole as long as the first three fields hold no spaces.
    final List<String> requests = new ArrayList<>();

    @Before
    public void start() {
        // run is static and shared by every test, so it is emptied first; otherwise scripts from
        // an earlier test would show up in this one's assertions.
        Page.Scripts.run.clear();
        // Done before the activity is built, so the players it creates find the H.264 and AAC
        // decoders.
        Decoders.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The same object the page reaches under the name JSAppInterface, so tests call only what
        // the page's JavaScript can call.
        page = (JSAppInterface) shadowOf(activity.webView).getJavascriptInterface("JSAppInterface");
        page.setStatusCallback("st");
        page.setDialogCallback("dlg");
    }

    @After
    public void stop() {
        // server is set only when the test called serve(); a delay of 0 stops it without waiting
        // for open exchanges.
        if (server != null) server.stop(0);
    }

    /** A server on this machine answering body; each request's user agent and body are kept. */
    String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // A missing header is written as "null" in this line.
            requests.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("User-Agent") + " "
                    + x.getRequestHeaders().getFirst("Y-FENVIVAN-COM") + " " + new String(x.getRequestBody().readAllBytes()));
            // With an empty body, length 0 makes HttpServer use chunked encoding, which close()
            // ends with no data.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static String media(String name) {
        return "file://" + AppTestBase.class.getResource("/media/" + name).getPath();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times, idling 20 ms each time (about 12 s), and stops as soon as the
        // condition holds; the assert fails the test if it never does.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Page.idle(20);
        assertTrue(condition.getAsBoolean());
    }

    static List<String> scripts() {
        return Page.Scripts.run;
    }

    /** The rows of the open dialog's file list. */
    static List<String> rows() {
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> rows = new ArrayList<>();
        ListView list = null;
        // Keeps the last ListView found in a depth-first walk of the latest dialog's views.
        for (android.view.View v : Page.views(d.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof ListView) list = (ListView) v;
        // A list with no adapter gives no rows; each row is built from the adapter and must be a
        // TextView.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return rows;
    }
}
