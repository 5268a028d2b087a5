/*
 * Tests behaviour owned by OTTApplication: the autostart marker and the boot broadcast, the
 * default uncaught-exception handler sending a crash report, log posting, and downloading an
 * update. Reports go to the local HttpServer from AppTestBase. Each recorded line is split into
 * method, user agent, the Y-FENVIVAN-COM header and body.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

/** Autostart, crash report and log upload, update. */
public class SystemTest extends AppTestBase {

    static String md5(String s) throws Exception {
        // signum 1 keeps the digest positive, and %032X gives 32 uppercase hex digits with leading
        // zeros kept; getBytes uses the default charset.
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    @Test
    public void bootStartsTheAppOnlyWithTheMarkerAndWhenInactive() {
        OTTApplication app = (OTTApplication) activity.getApplication();
        page.setAutostart("1");
        // "1" creates AUTOSTART_FILE in the app's external files folder.
        assertTrue(new File(app.getExternalFilesDir(""), OTTApplication.AUTOSTART_FILE).exists());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // While the activity is resumed, the boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once the activity is paused, the same broadcast starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        page.setAutostart("0");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With the marker off ("0"), the broadcast starts nothing even while paused.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void crashReportReachesTheLogServerThroughTheProxySigned() throws Exception {
        String url = serve(new byte[0]);
        // The local server's port goes into http.proxyPort only for the call, and the old value is
        // put back in finally.
        String proxyPort = System.setProperty("http.proxyPort", String.valueOf(new URL(url).getPort()));
        try {
            // Calls the installed handler directly on the test thread; requests is read right
            // after, so the report must already be sent when this returns.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        String[] report = requests.get(0).split(" ", 4);
        String firstLine = report[3].substring(0, report[3].indexOf('\n'));
        assertTrue(firstLine.startsWith("Date: "));
        // The header must equal the MD5 of the body's first line, the Date: line.
        assertEquals(md5(firstLine), report[2]);
        assertTrue(report[3].contains("handleUncaughtException"));
    }

    @Test
    public void sendLogPostsToTheUrlAndAReportWithoutNewlineIsNotSent() throws Exception {
        String url = serve(new byte[0]);
        ((OTTApplication) activity.getApplication()).sendLog(url);
        // The posted body starts with "Date: ".
        assertTrue(requests.get(0).split(" ", 4)[3].startsWith("Date: "));
        assertEquals(0, (int) new OTTApplication.PostLog().execute(url, "one line").get());
        // PostLog returns 0 for text with no newline and sends nothing, so the request count stays
        // at 1.
        assertEquals(1, requests.size());
    }

    @Test
    public void updateIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        // A body of 200,000 zero bytes is served as app.apk.
        String url = serve(new byte[200_000]);
        page.runUpdate(url + "app.apk");
        until(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        // The started activity is given the APK's MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity.getApplication()).peekNextStartedActivity().getType());
        // The download is saved in the cache as update.apk, at its full length.
        assertEquals(200_000, new File(activity.getCacheDir(), "update.apk").length());
        assertTrue(scripts().contains("st(5100)"));
        // The page gets st(5100) but never st(5101).
        assertFalse(scripts().contains("st(5101)"));
    }
}
