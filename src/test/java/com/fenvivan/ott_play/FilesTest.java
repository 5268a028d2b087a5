/*
 * Tests the file dialog opened by showFileDialog, and saving and loading settings through it.
 * Files are written to external storage or app folders, or packed into a FAT32 image with mkfs.fat
 * and mcopy and attached with UsbStick.attach; those tools must be on the host. Page.dialog then
 * clicks the device or stick entry, rows, OK or Cancel. Each test then checks the dlg(...) and
 * st(...) scripts the app ran and what readFile returns.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import stubs.Page;
import stubs.UsbStick;

/** The file dialog on the device and on a USB stick, settings to and from a file. */
public class FilesTest extends AppTestBase {

    static File write(File f, String text) throws Exception {
        // Parent folders are created first, so nested paths such as tv/b.m3u can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static void run(String... command) throws Exception {
        // start() throws if the tool can't be run, and any non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** A FAT32 image holding the given file at its root, attached as a stick. */
    void stick(File content) throws Exception {
        File image = new File(activity.getCacheDir(), "stick.img");
        image.getParentFile().mkdirs();
        // Removed so that each call starts from a fresh image.
        image.delete();
        // The block count is in 1 KiB units for mkfs.fat -C, so the image is 40000 KiB.
        run("mkfs.fat", "-C", "-F", "32", image.getPath(), "40000");
        // "::/" is the image's root in mtools syntax; with null content the stick stays empty.
        if (content != null) run("mcopy", "-i", image.getPath(), content.getPath(), "::/");
        UsbStick.attach(activity, image.getPath());
    }

    @Test
    public void pickedDeviceFileGoesToTheCallbackAndReads() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        File b = write(new File(ext, "tv/b.m3u"), "#EXTM3U\n");
        File a = write(new File(ext, "a.m3u"), "x");
        write(new File(ext, "c.txt"), "y");
        // b's path is given as the starting file; c.txt must stay out of the rows under the m3u
        // filter.
        page.showFileDialog(b.getPath(), "m3u");
        Page.idle(10);
        Page.dialog(activity.getString(R.string.fileOnDevice), null);
        assertEquals(Arrays.asList("a.m3u", "b.m3u"), rows());
        // No row is clicked, so OK returns the file given as the start path.
        Page.dialog("OK", null);
        Page.idle(10);
        // dlg(1, path) reports the chosen file to the page.
        assertEquals("[dlg(1,'" + b.getPath() + "')]", scripts().toString());
        assertEquals("#EXTM3U\n", page.readFile(b.getPath()));
        // A file under the app's shared_prefs folder reads as empty, unlike the file on external
        // storage.
        assertEquals("", page.readFile(write(new File(activity.getDataDir(), "shared_prefs/p.xml"), "<map/>").getPath()));
        assertTrue(a.exists());
    }

    @Test
    public void rowClickTogglesTheSelectionAndDotDotGoesBack() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "a.m3u"), "x");
        // With an empty start path, the dialog shows no list until a place is chosen.
        page.showFileDialog("", "m3u");
        Page.idle(10);
        assertEquals(Collections.emptyList(), rows());
        Page.dialog(activity.getString(R.string.fileOnDevice), null);
        Page.dialog("a.m3u", null);
        // A second click on the same row undoes the selection, so the OK below returns nothing and
        // no script runs.
        Page.dialog("a.m3u", null);
        Page.dialog("OK", null);
        Page.idle(10);
        assertEquals(Collections.emptyList(), scripts());
        page.showFileDialog("", "m3u");
        Page.idle(10);
        Page.dialog(activity.getString(R.string.fileOnDevice), null);
        // ".." goes back to the choice of place, where the list is empty and the device entry can
        // be clicked again.
        assertTrue(Page.dialog("..", null));
        assertEquals(Collections.emptyList(), rows());
        assertTrue(Page.dialog(activity.getString(R.string.fileOnDevice), null));
        Page.dialog("Cancel", null);
        Page.idle(10);
        // Cancel reports dlg(0,'').
        assertEquals("[dlg(0,'')]", scripts().toString());
    }

    @Test
    public void usbFileIsCopiedWithProgress() throws Exception {
        stick(write(new File(activity.getCacheDir(), "list.m3u"), "#EXTM3U\nhttp://127.0.0.1/one\n"));
        page.showFileDialog(write(new File(activity.getFilesDir(), "a.m3u"), "x").getPath(), "m3u");
        Page.idle(10);
        // The attached stick is listed under this device name.
        Page.dialog("/dev/bus/usb/001/002", null);
        Page.dialog("list.m3u", null);
        Page.dialog("OK", null);
        Page.idle(10);
        File local = new File(activity.getFilesDir(), "list.m3u");
        // The picked file is copied into the app's files folder under its own name; the page gets
        // st(5100), then dlg with the local copy's path.
        assertEquals("[st(5100), dlg(1,'" + local.getPath() + "')]", scripts().toString());
        assertEquals("#EXTM3U\nhttp://127.0.0.1/one\n", page.readFile(local.getPath()));
    }

    @Test
    public void settingsGoToTheStickAndComeBack() throws Exception {
        stick(null);
        page.savePrefKey("a", "1");
        // Writes the settings to the stick; they are then cleared and loaded back from the file
        // picked on the stick.
        page.saveConfigToUSB();
        page.clearAllPref();
        page.loadConfigFromUSB();
        Page.idle(10);
        Page.dialog("/dev/bus/usb/001/002", null);
        Page.dialog(MainActivity.CONFIG_FILE, null);
        Page.dialog("OK", null);
        Page.idle(10);
        // Both the save and the load report the file at the stick's root.
        assertEquals("[dlg(1,'/" + MainActivity.CONFIG_FILE + "'), dlg(1,'/" + MainActivity.CONFIG_FILE + "')]", scripts().toString());
        assertEquals("{\"a\":\"1\"}", page.getPrefKeyAll());
    }

    @Test
    public void settingsFileWithoutAStickAndABadFileKeepsTheSettings() throws Exception {
        page.savePrefKey("a", "1");
        // With no stick attached, the settings go to external storage as JSON.
        page.saveConfigToUSB();
        File saved = new File(Environment.getExternalStorageDirectory(), MainActivity.CONFIG_FILE);
        assertEquals("{\"a\":\"1\"}", new String(Files.readAllBytes(saved.toPath())));
        // Overwritten with text that isn't JSON, so the load must fail.
        write(saved, "not json");
        page.loadConfigFromUSB();
        Page.idle(10);
        Page.dialog(activity.getString(R.string.fileOnDevice), null);
        Page.dialog(MainActivity.CONFIG_FILE, null);
        Page.dialog("OK", null);
        Page.idle(10);
        // The failed load reports dlg(0,''), and the saved key stays in place.
        assertEquals("[dlg(1,'" + saved.getPath() + "'), dlg(0,'')]", scripts().toString());
        assertEquals("{\"a\":\"1\"}", page.getPrefKeyAll());
    }
}
