/*
 * Drives MainActivity through the inherited activity and page fields and checks what comes back:
 * the URL the WebView loaded, the scripts the activity evaluated as read by scripts(), the
 * requests recorded by the server from serve(), and the activity's own state. Page.idle lets work
 * posted with runOnUiThread run before scripts are read, so status and dialog results can be
 * compared in order.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import stubs.Page;

/** Start, app info, settings, status, text dialog, request interception, close. */
public class AppTest extends AppTestBase {

    @Test
    public void startLoadsThePageWithTheBridge() {
        // onCreate loads the playerUrl resource and registers the bridge, whose context is the
        // activity.
        assertEquals(activity.getString(R.string.playerUrl), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(activity, page.ctx);
        // True because the activity has been resumed.
        assertTrue(MainActivity.isActive());
    }

    @Test
    public void appInfo() {
        assertEquals(BuildConfig.APPLICATION_ID, page.getAppId());
        assertEquals(BuildConfig.APPLICATION_ID, page.getPackageName());
        assertEquals("35", page.getSDKVersion());
        assertTrue(page.getAppInfo().startsWith("1.0 ["));
        // The MAC reported to the page comes from OTTApplication.
        assertEquals(((OTTApplication) activity.getApplication()).getMAC(), page.getMac());
    }

    @Test
    public void backClosesTheAppUntilThePageHasStarted() {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Calling getAppVersion marks the page as started, after which Back UP no longer finishes
        // the activity; clearing the flag restores closing on Back.
        assertEquals("1", page.getAppVersion());
        activity.dispatchKeyEvent(up);
        assertFalse(activity.isFinishing());
        activity.setIsWebPlayerLoadAndStart(false);
        activity.dispatchKeyEvent(up);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsStore() {
        page.savePrefKey("a", "1");
        page.savePrefKey("b", "2");
        // getPrefKeyAll returns every setting as one JSON object of strings.
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", page.getPrefKeyAll());
        page.delPrefKey("a");
        // A missing key reads as an empty string.
        assertEquals("", page.getPrefKey("a"));
        assertEquals("2", page.getPrefKey("b"));
        page.clearAllPref();
        assertEquals("{}", page.getPrefKeyAll());
    }

    @Test
    public void statusGoesToTheCallbackOnlyWhenOneIsSet() throws Exception {
        activity.send2JS("st", "5");
        // An empty callback name sends nothing, so only st(5) is evaluated once posted work has
        // run.
        activity.send2JS("", "6");
        Page.idle(10);
        assertEquals(Collections.singletonList("st(5)"), scripts());
    }

    @Test
    public void textDialogAnswersOkWithTheEscapedTextAndCancelWithNothing() throws Exception {
        // The first dialog is opened from a non-UI thread, as bridge calls are. OK with the text
        // it's sends 1 and the text with its quote escaped, while Cancel sends 0 and an empty
        // string.
        Thread bridge = new Thread(() -> page.showDialog("Name", "Enter a name", "tv")); // as the WebView calls
        bridge.start();
        bridge.join();
        Page.idle(10);
        Page.dialog(null, "it's");
        Page.dialog("OK", null);
        page.showDialog("Name", "Enter a name", "tv");
        Page.dialog("Cancel", null);
        Page.idle(10);
        assertEquals("[dlg(1,'it\\'s'), dlg(0,'')]", scripts().toString());
    }

    @Test
    public void interceptedRequestsAreLoadedWithTheUserAgent() throws Exception {
        String url = serve("body".getBytes()) + "api/x";
        // Sets the user agent that the intercepting fetch sends, here agent/1.
        page.videoSetSrc("", "agent/1");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // No interception substring is set yet, so the WebView keeps the request.
        assertNull(shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request));
        page.setInterceptRequest("api/");
        WebResourceResponse r = shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request);
        assertEquals("body", new String(r.getData().readAllBytes()));
        // The server saw the app's user agent on the intercepted GET.
        assertEquals("GET agent/1 null ", requests.get(0));
        page.setInterceptRequest("other/");
        // A substring not found in the URL also leaves the request to the WebView.
        assertNull(shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request));
    }

    @Test
    public void closeFinishesAndReleasesThePlayers() {
        page.closeApp();
        assertTrue(activity.isFinishing());
        // _close nulls both backends.
        assertNull(activity.player);
        assertNull(activity.mediaPlayer);
    }
}
