/*
 * Bridges a WebView page and the native player: each @JavascriptInterface method can be called
 * from page script, and most either return a value read from MainActivity or forward a command to
 * it. WebView runs these methods on its own background thread. Calls that touch the player, views
 * or dialogs are therefore wrapped in runOnUiThread, while the getters and several setters call
 * MainActivity directly on that thread. Values the page sets, such as the callback names, the
 * intercept string, the preferred audio language and the static usag, id and key, are kept in
 * fields that Java code reads through the plain getters. Dialog answers go back to script through
 * send2JS, using the stored dialog callback name.
 */
package com.fenvivan.ott_play;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;

public class JSAppInterface {

    public static final String TAG = "OTT-PLAY-JS";

    /**
     * Must be the MainActivity that hosts the page. Nearly every method casts it to MainActivity,
     * or to Activity for runOnUiThread, so any other Context fails with ClassCastException on the
     * first such call, not at construction.
     */
    Context ctx;
    private AlertDialog dialog;
    /**
     * Set from script and read back by Java code through the plain getters below. The constructor
     * gives each an empty string except jsDialogCallback, which stays null until setDialogCallback
     * runs.
     */
    private String jsStatusCallback, jsErrorCallback, jsDialogCallback, interceptRequestStr, prefAudioLang;
    String videoSrc;
    /**
     * Static, so one copy is shared by every instance and can be read without a reference to the
     * bridge. The constructor resets all three, so building a new bridge discards values set
     * through an earlier one.
     */
    public static String id;
    public static String usag;
    public static String key;

    public JSAppInterface(Context c){
        ctx = c;
        videoSrc = "";
        jsStatusCallback = "";
        jsErrorCallback = "";
        interceptRequestStr = "";
        prefAudioLang = "";
        // This default lasts until videoSetSrc(src, usagInput) or videoSetSrcDash replaces it; the
        // one-argument videoSetSrc leaves it unchanged.
        usag= "Mozilla (Linux;Android;DRM-PLAY)";
        id = "";
        key = "";
    }

    @JavascriptInterface
    public String getAppInfo() {
        // Stays empty when the package lookup fails, so the page receives an empty string rather
        // than an exception.
        String versionInfo = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Example: versionName "1.2" yields "1.2 [" followed by ExoPlayer's device debug
            // string and "]".
            versionInfo += pInfo.versionName + " [" + Util.DEVICE_DEBUG_INFO + "]";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppInfo exception", e);
        }
        Log.d(TAG, "getAppInfo : " + versionInfo);
        return versionInfo;
    }

    /**
     * Returns versionCode as a decimal string: versionCode 42 gives "42", and a failed lookup
     * gives "". Each call first calls setIsWebPlayerLoadAndStart(true) on MainActivity, so this
     * getter has a side effect.
     */
    @JavascriptInterface
    public String getAppVersion() {
        ((MainActivity)ctx).setIsWebPlayerLoadAndStart(true);
        String androidVer = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            androidVer += String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion exception", e);
        }
        Log.d(TAG, "getAppVersion : " + androidVer);
        return androidVer;
    }

    @JavascriptInterface
    public String getAppId() {
        return BuildConfig.APPLICATION_ID;
    }

    @JavascriptInterface
    public String getSDKVersion() {
        String androidVer = String.valueOf(Build.VERSION.SDK_INT);
        Log.d(TAG, "getSDKVersion : " + androidVer);
        return androidVer;
    }

    /**
     * Takes the name from PackageInfo, which matches ctx.getPackageName() when the lookup
     * succeeds; a failed lookup returns an empty string.
     */
    @JavascriptInterface
    public String getPackageName() {
        String versionInfo = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionInfo += pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppInfo exception", e);
        }
        Log.d(TAG, "getAppInfo : " + versionInfo);
        return versionInfo;
    }

    /**
     * Reaches the application object through the activity, so ctx's application must be an
     * OTTApplication or the cast throws.
     */
    @JavascriptInterface
    public String getMac() {
        String mac = ((OTTApplication) ((MainActivity)ctx).getApplication()).getMAC();
        Log.d(TAG, "getMac : " + mac);
        return mac;
    }

    /**
     * Any nonzero enable turns the mode on, and def is passed through unchanged. Both calls run
     * directly on the bridge thread, not through runOnUiThread.
     */
    @JavascriptInterface
    public void setAutoRefreshRate(int enable, int def) {
        Log.d(TAG, "setAutoRefreshRate enable: " + enable + " default: " + def);
        ((MainActivity)ctx).setAutoRefreshRateEnable(enable != 0);
        ((MainActivity)ctx).setDefaultRefreshRate(def);
    }

    public static final int EXO_ERROR_REMOTE = -10400;
    public static final int EXO_ERROR_OUT_OF_MEMORY = -10500;
    public static final int EXO_ERROR_UNEXPECTED = -10300;
    public static final int EXO_ERROR_SOURCE = -10100;
    public static final int EXO_ERROR_RENDERER = -10200;

    /**
     * Only the exact string "1" enables autostart; "0", "true" or " 1" all disable it, and a null
     * argument throws NullPointerException from equals.
     */
    @JavascriptInterface
    public void setAutostart(String autostart) {
        Log.d(TAG, "setAutostart: " + autostart);
        ((OTTApplication) ((MainActivity)ctx).getApplication()).controlAutostart(autostart.equals("1"));
    }

    public String getInterceptRequestStr() {
        return interceptRequestStr;
    }

    public String getJsErrorCallback() {
        return jsErrorCallback;
    }

    public String getJsStatusCallback() {
        return jsStatusCallback;
    }

    public String getJsDialogCallback() {
        return jsDialogCallback;
    }

    public String getPrefAudioLang() {
        return prefAudioLang;
    }

    /**
     * Replaces usag and clears id and key before switching, so a plain source never inherits
     * values left by an earlier videoSetSrcDash. The Runnable reads the videoSrc field when it
     * runs on the UI thread, so if another source call lands first, both runs use the later value.
     */
    @JavascriptInterface
    public void videoSetSrc(String src, String usagInput) {
        videoSrc = src;
        usag = usagInput;
        id = "";
        key = "";
        Log.d(TAG, "videoSetSrc: " + videoSrc);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).setVideoSource(videoSrc);
            }
        });
    }

    /**
     * Changes only the source. usag, id and key keep whatever the last call left, including values
     * from videoSetSrcDash.
     */
    @JavascriptInterface
    public void videoSetSrc(String src) {
        videoSrc = src;
        Log.d(TAG, "videoSetSrc: " + videoSrc);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).setVideoSource(videoSrc);
            }
        });
    }

    /**
     * Sets usag and id but leaves key untouched, then routes the source through setVideoSourceDash
     * instead of setVideoSource.
     */
    @JavascriptInterface
    public void videoSetSrcDash(String src, String usagInput, String idInput) {
        videoSrc = src;
        usag = usagInput;
        id = idInput;
        Log.d(TAG, "videoSetSrc: " + videoSrc);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).setVideoSourceDash(videoSrc);
            }
        });
    }

    /**
     * Only stores the string; nothing in this class applies it, and Java code reads it back
     * through getInterceptRequestStr.
     */
    @JavascriptInterface
    public void setInterceptRequest(String url_part) {
        Log.d(TAG, "setInterceptRequest: " + url_part);
        interceptRequestStr = url_part;
    }

    /**
     * The comparison ignores case, so going from "en" to "EN" neither stores the new spelling nor
     * calls reloadPrefAudioLang. Only a real change triggers a reload, which runs on the bridge
     * thread.
     */
    @JavascriptInterface
    public void setPrefAudioLang(String lang) {
        Log.d(TAG, "setPrefAudioLang: " + lang);
        if(!prefAudioLang.equalsIgnoreCase(lang)) {
            prefAudioLang = lang;
            ((MainActivity)ctx).reloadPrefAudioLang();
        }
    }

    @JavascriptInterface
    public void videoPlay(){
        Log.d(TAG, "Play");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).videoPlay();
            }
        });
    }

    /**
     * The playing check happens inside the Runnable on the UI thread, so the toggle uses the
     * player state when it runs, not when the page called.
     */
    @JavascriptInterface
    public void videoContinue(){
        Log.d(TAG, "Play/Pause");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                if(((MainActivity)ctx).isPlaying()){
                    ((MainActivity)ctx).videoPause();
                } else {
                    ((MainActivity)ctx).videoPlay();
                }
            }
        });
    }

    @JavascriptInterface
    public void videoPause(){
        Log.d(TAG, "Pause");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).videoPause();
            }
        });
    }

    @JavascriptInterface
    public void videoStop(){
        Log.d(TAG, "Stop");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).videoStop();
            }
        });
    }

    /**
     * Getters like this one call MainActivity straight from the bridge thread and return its value
     * unchanged.
     */
    @JavascriptInterface
    public int videoHeight() {
        int videoHeight = ((MainActivity)ctx).getVideoH();
        Log.d(TAG, "videoHeight : " + videoHeight);
        return videoHeight;
    }

    @JavascriptInterface
    public int videoWidth() {
        int videoWidth = ((MainActivity)ctx).getVideoW();
        Log.d(TAG, "videoWidth : " + videoWidth);
        return videoWidth;
    }

    @JavascriptInterface
    public int videoGetPos() {
        int pos = ((MainActivity)ctx).videoGetCurrentPos();
        Log.d(TAG, "videoGetPos: " + pos);
        return pos;
    }

    /**
     * pos is final because the anonymous Runnable captures it; the value goes unchanged to
     * videoSetCurrentPos.
     */
    @JavascriptInterface
    public void videoSetPos(final int pos) {
        Log.d(TAG, "videoSetPos: " + pos);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).videoSetCurrentPos(pos);
            }
        });
    }

    @JavascriptInterface
    public int videoGetDuration() {
        int duration = ((MainActivity)ctx).videoDuration();
        Log.d(TAG, "videoGetDuration: " + duration);
        return duration;
    }

    @JavascriptInterface
    public boolean videoIsPlaying() {
        boolean isPlaying = ((MainActivity)ctx).isPlaying();
        Log.d(TAG, "videoIsPlaying: " + isPlaying);
        return isPlaying;
    }

    @JavascriptInterface
    public void setVideoSize(final int left, final int top, final int width, final int height) {
        Log.d(TAG, "Set size: l:" + left + ",t:" + top + ",w:" + width + ",h:" + height);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).setVideoWin(left, top, width, height);
            }
        });
    }

    @JavascriptInterface
    public void setVolume(final int volume) {
        Log.d(TAG, "setVolume: " + volume);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).setVolume(volume);
            }
        });
    }

    /**
     * getPreferences(MODE_PRIVATE) is the activity's own preference file. commit() writes
     * synchronously, so the bridge thread waits until the file is cleared; any exception is logged
     * and swallowed.
     */
    @JavascriptInterface
    public void clearAllPref() {
        Log.d(TAG, "clearAllPref.");
        try {
            SharedPreferences sharedPref = ((MainActivity)ctx).getPreferences(Context.MODE_PRIVATE);
            sharedPref.edit().clear().commit();
        } catch (Exception e) {
            Log.d(TAG, "clearAllPref Exception", e);
        }
    }

    /**
     * Clears every entry, exactly as clearAllPref does, but without a try/catch, so an exception
     * here propagates out to the bridge call.
     */
    @JavascriptInterface
    public void clearPrefKey() {
        Log.d(TAG, "clearPrefKey.");
        SharedPreferences sharedPref = ((MainActivity)ctx).getPreferences(Context.MODE_PRIVATE);
        sharedPref.edit().clear().commit();
    }

    /**
     * Goes through MainActivity.savePrefKey rather than an editor here; key and value are both
     * written to the debug log.
     */
    @JavascriptInterface
    public void savePrefKey(String prefKey, String prefValue) {
        Log.d(TAG, "savePrefKey: " + prefKey + ":" + prefValue);
        ((MainActivity)ctx).savePrefKey(prefKey, prefValue);
    }

    /**
     * A missing key returns an empty string, so the page cannot tell an absent key from a stored
     * empty value. getString throws ClassCastException if the stored value is not a String.
     */
    @JavascriptInterface
    public String getPrefKey(String prefKey) {
        SharedPreferences sharedPref = ((MainActivity)ctx).getPreferences(Context.MODE_PRIVATE);
        String ret = sharedPref.getString(prefKey, "");
        Log.d(TAG, "getPrefKey: " + prefKey + ":" + ret);
        return ret;
    }

    /**
     * Removing a key that is not present still commits and does nothing else; failures are logged
     * and swallowed.
     */
    @JavascriptInterface
    public void delPrefKey(String key) {
        Log.d(TAG, "delPrefKey: " + key);
        try {
            SharedPreferences sharedPref = ((MainActivity) ctx).getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.remove(key).commit();
        } catch (Exception e) {
            Log.d(TAG, "delPrefKey Exception", e);
        }
    }

    /**
     * Wraps every entry in a JSONObject, so an empty store gives "{}" while a failure gives "",
     * which lets the page tell the two apart.
     */
    @JavascriptInterface
    public String getPrefKeyAll() {
        String ret = "";
        try {
            SharedPreferences sharedPref = ((MainActivity) ctx).getPreferences(Context.MODE_PRIVATE);
            Map<String, ?> allEntries = sharedPref.getAll();
            ret = new JSONObject(allEntries).toString();
            Log.d(TAG, "getPrefKeyAll: " + ret);
        } catch (Exception e) {
            Log.d(TAG, "getPrefKeyAll Exception", e);
        }
        return ret;
    }

    /**
     * The default label shares the case 1 body, so every id other than 2 or 3, such as 0 or 7,
     * selects STANDART.
     */
    @JavascriptInterface
    public void changePlayerType(int typeId){
        Log.d(TAG, "changePlayerType: " + typeId);
        MainActivity.PlayerType t;
        switch(typeId){
            default:
            case 1:
                t = MainActivity.PlayerType.STANDART;
                break;
            case 2:
                t = MainActivity.PlayerType.EXO;
                break;
            case 3:
                t = MainActivity.PlayerType.EXO_MOD;
                break;
        }
        final MainActivity.PlayerType finalT = t;
        ((Activity)this.ctx).runOnUiThread(
            new Runnable() {
                public void run() {
                    ((MainActivity)ctx).switchPlayerType(finalT);
                }
            }
        );
    }

    /**
     * Only the value 1 enables the fix, so 2 or -1 disable it. setRLKeyForVolume differs: it
     * treats any nonzero flag as true.
     */
    @JavascriptInterface
    public void setAmlogicFix(int use) {
        Log.d(TAG, "setAmlogicFix: " + use);
        ((MainActivity)ctx).setUseAmlogicFix(use == 1);
    }

    @JavascriptInterface
    public void setRLKeyForVolume(int flag) {
        Log.d(TAG, "setRLKeyForVolume: " + flag);
        ((MainActivity)ctx).setUseRLKeyForVolume(flag != 0);
    }

    @JavascriptInterface
    public void showDialog(String title, String msg, final String edit) {
        // Each call builds and shows a new dialog and overwrites the dialog field with it. The
        // answer arrives later through send2JS under jsDialogCallback, so setDialogCallback must
        // have run before a button is pressed.
        Log.d(TAG, "showDialog : " + msg + "start: " + edit);
        // the page calls on its own thread; the dialog is built and shown on the UI thread
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(title);
                builder.setMessage(msg);
                final EditText input = new EditText(ctx);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(edit);
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity)ctx).runOnUiThread(new Runnable() {
                            // Backslashes are doubled before quotes are escaped; doing it the
                            // other way round would double the backslash just added for each
                            // quote. Example: it's becomes it\'s and is sent as 1,'it\'s', while
                            // a\b becomes a\\b.
                            public void run() {
                                // escape the text so it stays inside the single-quoted JS string
                                String text = input.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
                                ((MainActivity)ctx).send2JS(jsDialogCallback, "1" + "," + "'"+text+"'");
                            }
                        });
                    }
                });
                // Cancel always reports 0 with an empty quoted string, so the callback gets the
                // same two-argument shape as for OK.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity)ctx).runOnUiThread(new Runnable() {
                            public void run() {
                                ((MainActivity)ctx).send2JS(jsDialogCallback, "0" + "," + "''");
                            }
                        });
                    }
                });
                // The cursor is placed after the prefilled text, for example at index 5 for edit
                // "hello", so typing appends to it.
                dialog = builder.create();
                dialog.show();
                input.requestFocus();
                input.setSelection(input.getText().length());
            }
        });
    }

    /**
     * Stores only the name. The OK and Cancel handlers read the field when pressed, so a later
     * call redirects answers even for a dialog already open.
     */
    @JavascriptInterface
    public void setDialogCallback(String callback) {
        Log.d(TAG, "setDialogCallback -> " + callback);
        jsDialogCallback = callback;
    }

    /**
     * Stored here and read by Java code through getJsStatusCallback; nothing in this class invokes
     * it.
     */
    @JavascriptInterface
    public void setStatusCallback(String callback) {
        Log.d(TAG, "setStatusCallback -> " + callback);
        jsStatusCallback = callback;
    }

    /**
     * The close is posted to the UI thread, so this bridge call returns before _close runs.
     */
    @JavascriptInterface
    public void closeApp(){
        Log.d(TAG, "closeApp!!");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx)._close();
            }
        });
    }

    /**
     * Called directly on the bridge thread, unlike selectSubtitle, which is posted to the UI
     * thread.
     */
    @JavascriptInterface
    public void selectTrack(int trId) {
        Log.d(TAG, "selTrack -> " + trId);
        ((MainActivity)ctx).selectAudioTrack(trId);
    }

    @JavascriptInterface
    public void deselectTrack(int trId) {
        Log.d(TAG, "deselTrack -> " + trId);
        ((MainActivity)ctx).deselectTrack(trId);
    }

    @JavascriptInterface
    public String toggleTrack() {
        String ret = ((MainActivity)ctx).toggleTrack();
        Log.d(TAG, "toogleTrack -> " + ret);
        return ret;
    }

    @JavascriptInterface
    public int getMediaBufferLen() {
        int ret = ((MainActivity)ctx).getMediaBufferLen();
        Log.d(TAG, "getMediaBufferLen: " + ret);
        return ret;
    }

    @JavascriptInterface
    public void setMediaBuffer(final int val) {
        Log.d(TAG, "setMediaBuffer: " + val);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).setMediaBuffer(val);
            }
        });
    }

    @JavascriptInterface
    public int getVolume() {
        int ret = ((MainActivity)ctx).getVolume();
        Log.d(TAG, "getVolume: " + ret);
        return ret;
    }

    @JavascriptInterface
    public int getSelectedAudio() {
        int ret = ((MainActivity)ctx).getSelectedAudio();
        Log.d(TAG, "getSelectedAudio -> " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getAudioTracks() {
        String ret = ((MainActivity)ctx).getAudioTracks();
        Log.d(TAG, "getTrackInfo -> " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getTrackInfo() {
        String ret = ((MainActivity)ctx).getTrackInfo();
        Log.d(TAG, "getTrackInfo -> " + ret);
        return ret;
    }

    @JavascriptInterface
    public void selectSubtitle(final int idx) {
        Log.d(TAG, "selectSubtitle -> " + idx);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).selectSubtitleTrack(idx);
            }
        });
    }

    @JavascriptInterface
    public String getSubtitles() {
        String ret = ((MainActivity)ctx).getSubtitleTracks();
        Log.d(TAG, "getSubtitles -> " + ret);
        return ret;
    }

    @JavascriptInterface
    public int getSelectedSubtitle() {
        int ret = ((MainActivity)ctx).getSelectedSubtitle();
        Log.d(TAG, "getSelectedSubtitle -> " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getCodecsInfo() {
        String ret = ((MainActivity)ctx).getCodecsInfo();
        Log.d(TAG, "getCodecsInfo -> " + ret);
        return ret;
    }

    /**
     * Like setVideoSize, the rectangle goes unchanged to setPipWin on the UI thread.
     */
    @JavascriptInterface
    public void setPipSize(final int left, final int top, final int width, final int height) {
        Log.d(TAG, "Pip set size l:" + left + ",t:" + top + ",w:" + width + ",h:" + height);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).setPipWin(left, top, width, height);
            }
        });
    }

    @JavascriptInterface
    public void playPip(final String url) {
        Log.d(TAG, "run pip: " + url);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).playPip(url);
            }
        });
    }

    @JavascriptInterface
    public void hidePip() {
        Log.d(TAG, "hide pip");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).hidePip();
            }
        });
    }

    /**
     * A rate of zero or below yields an empty string, and 25.0f gives "25.0" through
     * String.valueOf.
     */
    @JavascriptInterface
    public String getVideoFrameRate() {
        float frameRate = ((MainActivity)ctx).getVideoFramerate();
        String frameString = "";
        if (frameRate > 0) {
            frameString = String.valueOf(frameRate);
        }
        Log.d(TAG, "getVideoFrameRate: " + frameString);
        return frameString;
    }

    @JavascriptInterface
    public String getVideoBitrate() {
        String bitrateStr = ((MainActivity)ctx).getVideoBitrate();
        Log.d(TAG, "getVideoBitrate: " + bitrateStr);
        return bitrateStr;
    }

    @JavascriptInterface
    public String readFile(String path) {
        Log.d(TAG, "readFile " + path);
        File fl = new File(path);
        String ret = "";
        try {
            // Only inside the folders that the file dialog offers: the app's files and the device storage
            String real = fl.getCanonicalPath() + File.separator;
            // Canonical paths resolve .. and symlinks first, so <files>/../x resolves outside and
            // is refused. A separator is appended to both sides so that a sibling folder such as
            // files2 does not pass as a prefix match for files.
            if (!real.startsWith(ctx.getFilesDir().getCanonicalPath() + File.separator)
                    && !real.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator))
                throw new IOException("outside the app's folders");
            FileInputStream fin = new FileInputStream(fl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops each line's terminator and a newline is appended instead. So "a\r\nb"
            // becomes "a\nb\n", a non-empty result always ends with a newline, and an empty file
            // gives "".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            ret = sb.toString();
            fin.close();
        } catch (IOException e) {
            Log.e(TAG, "readFile exception",  e);
        }
        Log.d(TAG, "readFile return len: " + ret.length() );
        return ret;
    }

    // files &config
    public static final int FILE_OPER_PROGRESS = 5000;

    /**
     * Only forwards the path and extension filter to openFile on the UI thread; any result comes
     * back through MainActivity, not as a return value.
     */
    @JavascriptInterface
    public void showFileDialog(final String selFilePath, final String fileExtFilter) {
        Log.d(TAG, "showFileDialog filter: "+ fileExtFilter + " selFile: " + selFilePath);
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).openFile(selFilePath, fileExtFilter);
            }
        });
    }

    /**
     * Posts to the UI thread and returns at once; the file work happens in
     * MainActivity.savePrefToFile, just as loadConfigFromUSB relies on loadPrefFromFile.
     */
    @JavascriptInterface
    public void saveConfigToUSB() {
        Log.d(TAG, "saveConfigToUSB");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).savePrefToFile();
            }
        });
    }

    @JavascriptInterface
    public void loadConfigFromUSB() {
        Log.d(TAG, "loadConfigFromUSB");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)ctx).loadPrefFromFile();
            }
        });
    }

    /**
     * 0 selects EXTENSION_RENDERER_MODE_ON and 1 selects EXTENSION_RENDERER_MODE_PREFER; any other
     * value makes no call and keeps the current mode.
     */
    @JavascriptInterface
    public void setAudioRender(final int playerAudioRender) {
        Log.d(TAG, "setAudioRender: " + playerAudioRender);
        switch(playerAudioRender) {
            case 0:
                ((MainActivity)ctx).setExtRenderMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
                break;
            case 1:
                ((MainActivity)ctx).setExtRenderMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
                break;
        }
    }

    /**
     * Logs under the tag checkUpdate instead of TAG and calls checkUpdate directly on the bridge
     * thread.
     */
    @JavascriptInterface
    public void runUpdate(String url) {
        Log.d("checkUpdate", "Check Update with URL "+ url);
        ((MainActivity)ctx).checkUpdate(url);
    }
}
