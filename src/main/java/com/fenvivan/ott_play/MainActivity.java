/*
 * Hosts the web player page in a full-screen WebView above the video and PiP surfaces, hands the
 * page the JSAppInterface bridge and plays what the page asks for in Android's MediaPlayer
 * (STANDART) or ExoPlayer (EXO, EXO_MOD). States, errors and progress go back to the page through
 * send2JS.
 */
package com.fenvivan.ott_play;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The activity owns both playback backends: buildPlayer leaves exactly one of player and
 * mediaPlayer non-null, and the control methods below pick the backend by testing player first and
 * otherwise calling mediaPlayer, so they rely on a player having been built. ExoPlayer events
 * arrive through the Player.Listener methods and MediaPlayer events through the three MediaPlayer
 * listeners, and both are turned into the same status numbers for the page.
 */
public class MainActivity extends Activity implements Player.Listener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String TAG = "OTT-PLAY";
    /**
     * savePrefToFile writes under this name, either in the USB stick's root directory or in
     * external storage.
     */
    public static final String CONFIG_FILE = "ott_play_config.json";
    /**
     * Percentage points per DPAD press on the 0–100 volume scale.
     */
    public static final int VOLUME_STEP = 5;

    /**
     * STANDART selects MediaPlayer, EXO selects ExoPlayer with extension renderers off, and
     * EXO_MOD selects ExoPlayer with extRenderMode.
     */
    public enum PlayerType { STANDART, EXO, EXO_MOD }

    /**
     * Static so isActive can be read without an instance; true between onResume and onPause.
     */
    private static boolean active;

    WebView webView;
    SurfaceView videoView, pipView;
    JSAppInterface jsInterface;
    ExoPlayer player, pipPlayer;
    MediaPlayer mediaPlayer;
    /**
     * Changed only through switchPlayerType, which rebuilds the player; EXO until then.
     */
    PlayerType playerType = PlayerType.EXO;
    /**
     * sourceDash remembers how the last source was played so a rebuild can replay it the same way;
     * isWebPlayerLoadAndStart decides whether Back goes to the page or closes the app.
     */
    private boolean sourceDash, isWebPlayerLoadAndStart, autoRefreshRate, useAmlogicFix, useRLKeyForVolume;
    /**
     * volume is a 0–100 percentage kept across rebuilds; bufferPercent is the last MediaPlayer
     * buffering percentage, used by getMediaBufferLen.
     */
    private int defaultRefreshRate, volume = 100, bufferPercent;
    /**
     * Minimum buffer for the ExoPlayer load control; changing it through setMediaBuffer rebuilds
     * the player.
     */
    private int mediaBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
    /**
     * Applied only when playerType is EXO_MOD.
     */
    private int extRenderMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;

    public static boolean isActive() {
        return active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the handler for every thread of the process, so any uncaught exception goes to
        // OTTApplication.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
                ((OTTApplication) getApplication()).handleUncaughtException(thread, e));
        FrameLayout root = new FrameLayout(this);
        videoView = new SurfaceView(this);
        pipView = new SurfaceView(this);
        // Puts the PiP surface above the video surface while it stays below the WebView; it
        // remains hidden and sized 0×0 until playPip and setPipWin change that.
        pipView.setZOrderMediaOverlay(true);
        pipView.setVisibility(View.GONE);
        webView = new WebView(this);
        // A transparent page background lets the video surface underneath show wherever the page
        // draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets page media start without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        jsInterface = new JSAppInterface(this);
        // The page reaches the bridge under the global name JSAppInterface.
        webView.addJavascriptInterface(jsInterface, "JSAppInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only URLs containing the non-empty substring set by the page are fetched here;
                // returning null lets the WebView load everything else itself. With the substring
                // api/, a URL ending in /api/x is loaded by this code with the app's user agent,
                // and other URLs are not.
                String url = request.getUrl().toString(), part = jsInterface.getInterceptRequestStr();
                if (part.isEmpty() || !url.contains(part)) return null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestProperty("User-Agent", JSAppInterface.usag);
                    // A header such as text/html; charset=... becomes text/html and a missing one
                    // becomes text/plain; the encoding passed on is UTF-8 whatever the server
                    // declared.
                    String type = c.getContentType() == null ? "text/plain" : c.getContentType().split(";")[0];
                    return new WebResourceResponse(type, "UTF-8", c.getInputStream());
                } catch (IOException e) {
                    Log.e(TAG, "shouldInterceptRequest exception", e);
                    return null;
                }
            }
        });
        // The order of adding sets the stacking: video at the bottom, PiP above it, the page on
        // top; -1 is MATCH_PARENT.
        root.addView(videoView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(pipView, new FrameLayout.LayoutParams(0, 0));
        root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // The player is built before the page loads, so bridge calls made by the page find a
        // backend.
        buildPlayer();
        webView.loadUrl(getString(R.string.playerUrl));
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the PiP player and the main backend so neither outlives the activity.
        releasePlayers();
        super.onDestroy();
    }

    /**
     * Before the page called getAppVersion Back closes the app; after it every key goes to the page.
     * With setRLKeyForVolume, DPAD left/right change the volume while a video plays.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Both the DOWN and UP events of these keys are consumed, so the page never sees them, but
        // only DOWN changes the volume, clamped to 0–100: at 3, a LEFT press gives -2, which is
        // stored as 0.
        if (useRLKeyForVolume && isPlaying()
                && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                setVolume(Math.max(0, Math.min(100, volume + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -VOLUME_STEP : VOLUME_STEP))));
            return true;
        }
        // Back is consumed on both actions and closes only on UP, so one press closes once.
        if (code == KeyEvent.KEYCODE_BACK && !isWebPlayerLoadAndStart) {
            if (event.getAction() == KeyEvent.ACTION_UP) _close();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setIsWebPlayerLoadAndStart(boolean started) {
        isWebPlayerLoadAndStart = started;
    }

    /**
     * args is pasted into the script unchanged, so callers must pass valid JavaScript literals.
     * The call is posted to the UI thread because WebView methods must run there, while bridge
     * calls arrive on another thread. A null or empty callback drops the message.
     */
    public void send2JS(final String callback, final String args) {
        if (callback == null || callback.isEmpty()) return;
        runOnUiThread(() -> webView.evaluateJavascript(callback + "(" + args + ")", null));
    }

    /**
     * Player.STATE_* values, JSAppInterface error codes and file progress values all share this
     * one status callback.
     */
    private void sendStatus(int status) {
        send2JS(jsInterface.getJsStatusCallback(), String.valueOf(status));
    }

    public void savePrefKey(String prefKey, String prefValue) {
        // commit writes synchronously to the activity's own preferences, the same store that
        // loadPrefFromFile clears and refills.
        getPreferences(MODE_PRIVATE).edit().putString(prefKey, prefValue).commit();
    }

    public void _close() {
        // Releases before finish; the later onDestroy then finds both main fields null and
        // releases nothing more there.
        releasePlayers();
        finish();
    }

    // players

    private void releasePlayers() {
        hidePip();
        releasePlayer();
    }

    /**
     * Nulling both fields is what makes isPlaying report false and lets buildPlayer create a
     * backend afresh.
     */
    private void releasePlayer() {
        if (player != null) player.release();
        if (mediaPlayer != null) mediaPlayer.release();
        player = null;
        mediaPlayer = null;
    }

    private void buildPlayer() {
        // Always starts from released players, so only one backend exists; the settings read below
        // (useAmlogicFix, extRenderMode, mediaBufferMs, volume) take effect only at this point.
        releasePlayer();
        if (playerType == PlayerType.STANDART) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            // MediaPlayer reports only a percentage of the whole media, which is kept for
            // getMediaBufferLen.
            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
            mediaPlayer.setDisplay(videoView.getHolder());
            // The saved 0–100 volume is reapplied to each new backend as a 0–1 gain.
            mediaPlayer.setVolume(volume / 100f, volume / 100f);
        } else {
            // Decoder fallback follows useAmlogicFix; extension renderers are used only for
            // EXO_MOD.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(useAmlogicFix)
                    .setExtensionRendererMode(playerType == PlayerType.EXO_MOD ? extRenderMode
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            // The load-control builder rejects a minimum buffer below the playback-start
            // thresholds or above the maximum. The maximum is therefore raised to at least
            // mediaBufferMs and both start thresholds are capped at it. With 1000 ms the minimum
            // is 1000, the maximum is the library default, and each start threshold is the smaller
            // of 1000 and its default.
            player = new ExoPlayer.Builder(this, renderers).setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(mediaBufferMs, Math.max(mediaBufferMs, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS),
                            Math.min(mediaBufferMs, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS),
                            Math.min(mediaBufferMs, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS))
                    .build()).build();
            player.setVideoSurfaceView(videoView);
            player.addListener(this);
            player.setVolume(volume / 100f);
            // A new ExoPlayer starts with default track parameters, so the page's preferred audio
            // language is applied again.
            reloadPrefAudioLang();
        }
    }

    /**
     * Rebuilds the backend and, when the page has set a source, plays it again on the new player
     * with the remembered DASH flag; with no source the new player is left idle.
     */
    public void switchPlayerType(PlayerType type) {
        Log.d(TAG, "switchPlayerType " + type);
        playerType = type;
        buildPlayer();
        if (!jsInterface.videoSrc.isEmpty()) play(jsInterface.videoSrc, sourceDash);
    }

    /**
     * DASH sources get the MPD type and, when JSAppInterface.id is set, a Widevine DRM
     * configuration that uses it as the license URL. Other URLs containing .m3u8 anywhere are
     * typed as HLS, and the rest are left for the factory to detect. HTTP requests carry the app's
     * user agent, and DefaultDataSource also serves local file and content URIs.
     */
    private MediaSource mediaSource(String src, boolean dash) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(src);
        if (dash) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
            if (!JSAppInterface.id.isEmpty())
                item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setLicenseUri(JSAppInterface.id).build());
        } else if (src.contains(".m3u8")) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(JSAppInterface.usag);
        return new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)).createMediaSource(item.build());
    }

    private void play(String src, boolean dash) {
        // Stored first so a later switchPlayerType replays the source the same way.
        sourceDash = dash;
        if (player != null) {
            // ExoPlayer reports buffering, ready and ended itself through onPlaybackStateChanged.
            player.setMediaSource(mediaSource(src, dash));
            player.prepare();
            player.play();
        } else {
            try {
                // reset returns a MediaPlayer in any state to idle, the only state in which
                // setDataSource is allowed. BUFFERING is sent by hand because MediaPlayer has no
                // state callback, and onPrepared later sends READY.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(this, Uri.parse(src),
                        Collections.singletonMap("User-Agent", JSAppInterface.usag));
                mediaPlayer.prepareAsync();
                sendStatus(Player.STATE_BUFFERING);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "setVideoSource exception", e);
                sendStatus(JSAppInterface.EXO_ERROR_SOURCE);
            }
        }
    }

    public void setVideoSource(String src) {
        play(src, false);
    }

    public void setVideoSourceDash(String src) {
        play(src, true);
    }

    public void videoPlay() {
        if (player != null) player.play();
        else mediaPlayer.start();
    }

    public void videoPause() {
        if (player != null) player.pause();
        else mediaPlayer.pause();
    }

    public void videoStop() {
        if (player != null) player.stop();
        else mediaPlayer.stop();
        // Stopping also restores the default display mode.
        applyRefreshRate(0);
    }

    public boolean isPlaying() {
        // False when no backend exists, for example after _close.
        return player != null ? player.isPlaying() : mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public int getVideoW() {
        if (player == null) return mediaPlayer.getVideoWidth();
        // 0 until ExoPlayer knows the video format.
        return player.getVideoFormat() == null ? 0 : player.getVideoFormat().width;
    }

    public int getVideoH() {
        if (player == null) return mediaPlayer.getVideoHeight();
        return player.getVideoFormat() == null ? 0 : player.getVideoFormat().height;
    }

    public int videoGetCurrentPos() {
        // Milliseconds; ExoPlayer's long value is cut to int.
        return player != null ? (int) player.getCurrentPosition() : mediaPlayer.getCurrentPosition();
    }

    public void videoSetCurrentPos(int pos) {
        if (player != null) player.seekTo(pos);
        else mediaPlayer.seekTo(pos);
    }

    public int videoDuration() {
        if (player == null) return mediaPlayer.getDuration();
        // -1 while ExoPlayer's duration is unset, as for live streams or before preparation.
        return player.getDuration() == C.TIME_UNSET ? -1 : (int) player.getDuration();
    }

    public void setVolume(int vol) {
        // The value is stored as given and mapped to a 0–1 gain; the DPAD path clamps it to 0–100
        // before calling.
        volume = vol;
        if (player != null) player.setVolume(vol / 100f);
        else mediaPlayer.setVolume(vol / 100f, vol / 100f);
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Returns the milliseconds buffered ahead of the position. For MediaPlayer this is estimated
     * from the buffered share of the whole duration: a duration of 600000, 50 % buffered and a
     * position of 200000 give 300000 − 200000 = 100000, and a position past the buffered part
     * gives 0.
     */
    public int getMediaBufferLen() {
        if (player != null) return (int) player.getTotalBufferedDuration();
        return Math.max(0, mediaPlayer.getDuration() * bufferPercent / 100 - mediaPlayer.getCurrentPosition());
    }

    public void setMediaBuffer(int ms) {
        // Rebuilds at once so the new load control is used, replaying the current source.
        mediaBufferMs = ms;
        switchPlayerType(playerType);
    }

    public void setUseAmlogicFix(boolean use) {
        // Read only by buildPlayer, so it applies from the next rebuild.
        useAmlogicFix = use;
    }

    public void setUseRLKeyForVolume(boolean use) {
        // Read by dispatchKeyEvent on every key.
        useRLKeyForVolume = use;
    }

    public void setExtRenderMode(int mode) {
        // Read only by buildPlayer, and only for EXO_MOD, so it applies from the next rebuild.
        extRenderMode = mode;
    }

    private void setWin(View view, int left, int top, int width, int height) {
        // Positions a view by top-left margins inside the root FrameLayout; width and height are
        // in pixels, or -1 to fill the parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = left;
        lp.topMargin = top;
        view.setLayoutParams(lp);
    }

    public void setVideoWin(int left, int top, int width, int height) {
        setWin(videoView, left, top, width, height);
    }

    public void setPipWin(int left, int top, int width, int height) {
        setWin(pipView, left, top, width, height);
    }

    public void playPip(String url) {
        // Any previous PiP player is released first, so at most one exists.
        hidePip();
        // A separate, muted ExoPlayer with default renderers and buffering, unaffected by
        // playerType. Its source is never treated as DASH, and no listener is added, so its states
        // do not reach the page.
        pipPlayer = new ExoPlayer.Builder(this).build();
        pipPlayer.setVolume(0);
        pipPlayer.setVideoSurfaceView(pipView);
        pipPlayer.setMediaSource(mediaSource(url, false));
        pipPlayer.prepare();
        pipPlayer.play();
        pipView.setVisibility(View.VISIBLE);
    }

    public void hidePip() {
        // With no PiP player present, this only hides the view.
        if (pipPlayer != null) pipPlayer.release();
        pipPlayer = null;
        pipView.setVisibility(View.GONE);
    }

    // player events to the page

    @Override
    public void onPlaybackStateChanged(int state) {
        // The raw Player.STATE_* number goes to the page, the same numbers the MediaPlayer path
        // sends; the end of playback restores the default display mode.
        sendStatus(state);
        if (state == Player.STATE_ENDED) applyRefreshRate(0);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "onPlayerError", error);
        sendStatus(errorCode(error));
    }

    static int errorCode(PlaybackException error) {
        // An out-of-memory cause is checked first because it can come with any error type; the
        // rest map ExoPlaybackException's type, and anything else counts as unexpected.
        if (error.getCause() instanceof OutOfMemoryError) return JSAppInterface.EXO_ERROR_OUT_OF_MEMORY;
        if (!(error instanceof ExoPlaybackException)) return JSAppInterface.EXO_ERROR_UNEXPECTED;
        switch (((ExoPlaybackException) error).type) {
            case ExoPlaybackException.TYPE_SOURCE: return JSAppInterface.EXO_ERROR_SOURCE;
            case ExoPlaybackException.TYPE_RENDERER: return JSAppInterface.EXO_ERROR_RENDERER;
            case ExoPlaybackException.TYPE_REMOTE: return JSAppInterface.EXO_ERROR_REMOTE;
            default: return JSAppInterface.EXO_ERROR_UNEXPECTED;
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        // Each selected video track with a known frame rate adapts the display; when there are
        // several, the last one applied wins.
        for (Tracks.Group g : tracks.getGroups())
            for (int i = 0; i < g.length; i++)
                if (g.getType() == C.TRACK_TYPE_VIDEO && g.isTrackSelected(i) && g.getTrackFormat(i).frameRate > 0)
                    applyRefreshRate(g.getTrackFormat(i).frameRate);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes, and READY reuses ExoPlayer's number so
        // the page handles both backends alike.
        mp.start();
        sendStatus(Player.STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        sendStatus(Player.STATE_ENDED);
        applyRefreshRate(0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A dead media server counts as a remote error; IO, malformed and unsupported extras count
        // as source errors; anything else is unexpected.
        sendStatus(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? JSAppInterface.EXO_ERROR_REMOTE
                : extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_MALFORMED
                || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED ? JSAppInterface.EXO_ERROR_SOURCE
                : JSAppInterface.EXO_ERROR_UNEXPECTED);
        // Returning true marks the error as handled, which keeps MediaPlayer from also calling
        // onCompletion.
        return true;
    }

    // display refresh rate

    public void setAutoRefreshRateEnable(boolean enable) {
        // Stored only; used at the next applyRefreshRate call.
        autoRefreshRate = enable;
    }

    public void setDefaultRefreshRate(int rate) {
        // Stored only; used at the next applyRefreshRate call with fps 0.
        defaultRefreshRate = rate;
    }

    /**
     * fps > 0 picks the mode whose rate is closest to a whole multiple of it; 0 picks the mode
     * nearest the default rate, or leaves the choice to the system when that is 0.
     */
    void applyRefreshRate(float fps) {
        // With automatic switching off, the display mode is never touched.
        if (!autoRefreshRate) return;
        Display.Mode best = null;
        float bestFit = Float.MAX_VALUE;
        for (Display.Mode mode : getWindowManager().getDefaultDisplay().getSupportedModes()) {
            float rate = mode.getRefreshRate();
            // The distance is measured to the nearest whole multiple of fps, at least one. For 25
            // fps, a 50 Hz mode scores |50 − 2×25| = 0 and a 60 Hz mode scores |60 − 2×25| = 10,
            // so 50 Hz wins. For 60 fps, a 24 Hz mode would round to 0 times, so max keeps the
            // multiple at 1 and the score is 36.
            float fit = fps > 0 ? Math.abs(rate - fps * Math.max(1, Math.round(rate / fps)))
                    : Math.abs(rate - defaultRefreshRate);
            // The comparison is strictly smaller, so among equal fits the first listed mode wins.
            if (fit < bestFit) {
                bestFit = fit;
                best = mode;
            }
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Mode id 0 means no preference, which hands the choice back to the system when there is
        // nothing to match.
        lp.preferredDisplayModeId = best != null && (fps > 0 || defaultRefreshRate > 0) ? best.getModeId() : 0;
        getWindow().setAttributes(lp);
    }

    // tracks: an id is the position in the list of that type, -1 is none

    private List<Tracks.Group> groups(int type, List<Integer> index) {
        List<Tracks.Group> list = new ArrayList<>();
        if (player == null) return list;
        for (Tracks.Group g : player.getCurrentTracks().getGroups())
            if (g.getType() == type)
                for (int i = 0; i < g.length; i++) {
                    list.add(g);
                    index.add(i);
                }
        return list;
    }

    /** MediaPlayer's indexes of the tracks of an ExoPlayer track type (audio or text). */
    private List<Integer> mpTracks(int type) {
        List<Integer> list = new ArrayList<>();
        MediaPlayer.TrackInfo[] info = mediaPlayer.getTrackInfo();
        for (int i = 0; i < info.length; i++)
            if (mpType(info[i].getTrackType()) == type) list.add(i);
        return list;
    }

    private static int mpType(int mediaPlayerType) {
        // Audio maps to audio, and every MediaPlayer type from timed text upward maps to text;
        // video and the remaining types map to none, so they are left out of audio and text lists.
        return mediaPlayerType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? C.TRACK_TYPE_AUDIO
                : mediaPlayerType >= MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_NONE;
    }

    private static JSONObject format(Format f) {
        // Keys whose Format field is null are dropped, since put with a null value removes the
        // key; size fields appear only when a width is known, and channel fields only when a
        // channel count is known.
        JSONObject o = new JSONObject();
        try {
            o.put("id", f.id).put("lang", f.language).put("label", f.label).put("mime", f.sampleMimeType)
                    .put("codecs", f.codecs).put("bitrate", f.bitrate);
            if (f.width > 0) o.put("width", f.width).put("height", f.height).put("frameRate", f.frameRate);
            if (f.channelCount > 0) o.put("channels", f.channelCount).put("sampleRate", f.sampleRate);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /**
     * ExoPlayer tracks come first and MediaPlayer tracks after them, but only one backend exists,
     * so one part is empty; MediaPlayer entries carry only the language.
     */
    private String trackList(int type) {
        List<Integer> index = new ArrayList<>();
        List<Tracks.Group> list = groups(type, index);
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size(); i++) a.put(format(list.get(i).getTrackFormat(index.get(i))));
        if (mediaPlayer != null)
            for (int i : mpTracks(type)) a.put(new JSONObject(Collections.singletonMap("lang", mediaPlayer.getTrackInfo()[i].getLanguage())));
        return a.toString();
    }

    private int selected(int type) {
        if (mediaPlayer != null) {
            List<Integer> tracks = mpTracks(type);
            for (int i = 0; i < tracks.size(); i++)
                if (mediaPlayer.getSelectedTrack(mediaPlayer.getTrackInfo()[tracks.get(i)].getTrackType()) == tracks.get(i)) return i;
            return -1;
        }
        List<Integer> index = new ArrayList<>();
        List<Tracks.Group> list = groups(type, index);
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).isTrackSelected(index.get(i))) return i;
        return -1;
    }

    /**
     * A negative id turns the type off, and an id past the list is ignored. For MediaPlayer, off
     * means deselecting the currently selected track. For ExoPlayer it disables the whole type,
     * while a valid id re-enables the type and replaces that type's override with the chosen
     * track.
     */
    private void select(int type, int id) {
        if (mediaPlayer != null) {
            List<Integer> tracks = mpTracks(type);
            int sel = selected(type);
            if (id >= 0 && id < tracks.size()) mediaPlayer.selectTrack(tracks.get(id));
            else if (id < 0 && sel >= 0) mediaPlayer.deselectTrack(tracks.get(sel));
            return;
        }
        List<Integer> index = new ArrayList<>();
        List<Tracks.Group> list = groups(type, index);
        if (player == null || id >= list.size()) return;
        if (id < 0) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(type, true).build());
        } else {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(new TrackSelectionOverride(list.get(id).getMediaTrackGroup(), index.get(id)))
                    .build());
        }
    }

    public String getAudioTracks() {
        return trackList(C.TRACK_TYPE_AUDIO);
    }

    public int getSelectedAudio() {
        return selected(C.TRACK_TYPE_AUDIO);
    }

    public void selectAudioTrack(int id) {
        select(C.TRACK_TYPE_AUDIO, id);
    }

    public void deselectTrack(int id) {
        // Only the currently selected audio track can be deselected; other ids do nothing.
        if (id == getSelectedAudio()) select(C.TRACK_TYPE_AUDIO, -1);
    }

    public String toggleTrack() {
        try {
            JSONArray list = new JSONArray(getAudioTracks());
            if (list.length() == 0) return "";
            // Cycles forward and wraps around: with three tracks, selection 2 gives 0, and no
            // selection (-1) also gives 0. The JSON of the chosen track is returned, or an empty
            // string when there are no audio tracks.
            int next = (getSelectedAudio() + 1) % list.length();
            select(C.TRACK_TYPE_AUDIO, next);
            return list.getJSONObject(next).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public void reloadPrefAudioLang() {
        // Only ExoPlayer takes a preferred language here.
        if (player == null) return;
        String lang = jsInterface.getPrefAudioLang();
        // Clearing the audio overrides drops any track picked with selectAudioTrack, so the
        // preference decides again; an empty preference becomes null, meaning none.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setPreferredAudioLanguage(lang.isEmpty() ? null : lang).build());
    }

    public String getSubtitleTracks() {
        return trackList(C.TRACK_TYPE_TEXT);
    }

    public int getSelectedSubtitle() {
        return selected(C.TRACK_TYPE_TEXT);
    }

    public void selectSubtitleTrack(int id) {
        select(C.TRACK_TYPE_TEXT, id);
    }

    public String getTrackInfo() {
        // Lists every track of every type with its C.TRACK_TYPE_* number and selection flag; the
        // list is empty with MediaPlayer.
        JSONArray a = new JSONArray();
        if (player != null)
            for (Tracks.Group g : player.getCurrentTracks().getGroups())
                for (int i = 0; i < g.length; i++) {
                    try {
                        a.put(format(g.getTrackFormat(i)).put("type", g.getType()).put("selected", g.isTrackSelected(i)));
                    } catch (JSONException ignored) {
                    }
                }
        return a.toString();
    }

    public String getCodecsInfo() {
        JSONObject o = new JSONObject();
        try {
            // Each key is present only when ExoPlayer knows that format.
            if (player != null && player.getVideoFormat() != null) o.put("video", format(player.getVideoFormat()));
            if (player != null && player.getAudioFormat() != null) o.put("audio", format(player.getAudioFormat()));
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    public float getVideoFramerate() {
        // Format.NO_VALUE when the rate is unknown or when MediaPlayer is in use.
        return player != null && player.getVideoFormat() != null ? player.getVideoFormat().frameRate : Format.NO_VALUE;
    }

    public String getVideoBitrate() {
        Format f = player != null ? player.getVideoFormat() : null;
        // An empty string when the bitrate is unknown.
        return f == null || f.bitrate == Format.NO_VALUE ? "" : String.valueOf(f.bitrate);
    }

    // files and settings

    private void copy(InputStream in, OutputStream out, long length, boolean progress) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long done = 0;
        int n, last = -1;
        // When length is positive, each read asks for at most the bytes still missing, so reading
        // ends exactly at length: the request drops to 0 and read returns 0. A length of 0 or less
        // reads to the end of the stream, and progress then stays at 0 percent.
        while ((n = in.read(buf, 0, (int) Math.min(buf.length, length > 0 ? length - done : buf.length))) > 0) {
            out.write(buf, 0, n);
            done += n;
            int percent = length > 0 ? (int) (done * 100 / length) : 0;
            // Progress is sent only when the percentage changes: 204800 bytes read in 65536-byte
            // chunks report 32, 64, 96 and 100, each added to FILE_OPER_PROGRESS.
            if (progress && percent != last) send2JS(jsInterface.getJsStatusCallback(), String.valueOf(JSAppInterface.FILE_OPER_PROGRESS + percent));
            last = percent;
        }
        // copy closes both streams once the loop ends, so callers pass streams opened just for it.
        in.close();
        out.close();
    }

    private void dialogResult(String path) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a path a'b is sent as 1,'a\'b'. Failure or cancel sends 0,''.
        send2JS(jsInterface.getJsDialogCallback(), path == null ? "0,''" : "1,'" + path.replace("\\", "\\\\").replace("'", "\\'") + "'");
    }

    /**
     * A local file is handed on as it is; a USB file is copied into the files directory first.
     */
    public void openFile(String selFilePath, String fileExtFilter) {
        new OpenFileDialog(this, fileExtFilter, selFilePath).setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
            @Override
            public void OnSelectedFile(Object obj, boolean usb) {
                if (!usb) {
                    dialogResult(((File) obj).getAbsolutePath());
                    return;
                }
                UsbFile uf = (UsbFile) obj;
                // The copy is named after the USB file inside the app's files directory, replacing
                // a file of the same name; the page receives progress while it runs and then the
                // local path.
                File local = new File(getFilesDir(), uf.getName());
                try {
                    copy(new UsbFileInputStream(uf), new FileOutputStream(local), uf.getLength(), true);
                    dialogResult(local.getAbsolutePath());
                } catch (IOException e) {
                    Log.e(TAG, "openFile copy exception", e);
                    dialogResult(null);
                }
            }

            @Override
            public void OnCancelSelected() {
                dialogResult(null);
            }
        }).show();
    }

    /**
     * Writes every setting as JSON to CONFIG_FILE on the first USB stick's first partition, or on
     * external storage when there is no stick.
     */
    public void savePrefToFile() {
        // String.getBytes uses the platform default charset.
        byte[] data = jsInterface.getPrefKeyAll().getBytes();
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);
        try {
            String path;
            if (devices.length > 0) {
                // Only the first device and its first partition are used.
                devices[0].init();
                UsbFile root = devices[0].getPartitions().get(0).getFileSystem().getRootDirectory();
                UsbFile f = root.search(CONFIG_FILE);
                if (f == null) f = root.createFile(CONFIG_FILE);
                // Setting the length to the new data size first means an older, longer file keeps
                // no trailing bytes.
                f.setLength(data.length);
                OutputStream out = new UsbFileOutputStream(f);
                out.write(data);
                out.close();
                path = f.getAbsolutePath();
                devices[0].close();
            } else {
                File f = new File(Environment.getExternalStorageDirectory(), CONFIG_FILE);
                OutputStream out = new FileOutputStream(f);
                out.write(data);
                out.close();
                path = f.getAbsolutePath();
            }
            // The page gets the written path through the dialog callback, or a failure result on
            // any exception.
            dialogResult(path);
        } catch (Exception e) {
            Log.e(TAG, "savePrefToFile exception", e);
            dialogResult(null);
        }
    }

    /**
     * The picked file replaces all settings; a file that is no JSON object leaves them as they were.
     */
    public void loadPrefFromFile() {
        // Only json files are offered.
        new OpenFileDialog(this, "json", "").setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
            @Override
            public void OnSelectedFile(Object obj, boolean usb) {
                try {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    // The whole file is read into memory before anything is changed.
                    copy(usb ? new UsbFileInputStream((UsbFile) obj) : new FileInputStream((File) obj), text,
                            usb ? ((UsbFile) obj).getLength() : ((File) obj).length(), false);
                    // Parsing happens before clear, so a parse failure leaves the stored settings
                    // untouched.
                    JSONObject json = new JSONObject(text.toString());
                    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit().clear();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // getString coerces numbers and booleans to strings, so every setting is
                        // stored as a string.
                        editor.putString(key, json.getString(key));
                    }
                    editor.commit();
                    dialogResult(usb ? ((UsbFile) obj).getAbsolutePath() : ((File) obj).getAbsolutePath());
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "loadPrefFromFile exception", e);
                    dialogResult(null);
                }
            }

            @Override
            public void OnCancelSelected() {
                dialogResult(null);
            }
        }).show();
    }

    // update

    /**
     * Downloads the APK into the cache directory with progress, then starts the package installer.
     */
    public void checkUpdate(final String url) {
        // Runs on a new thread because network access on the UI thread is not allowed; only
        // startActivity is posted back.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("User-Agent", JSAppInterface.usag);
                // The file name is always the same, so each download replaces the previous one.
                File apk = new File(getCacheDir(), "update.apk");
                apk.getParentFile().mkdirs();
                // An unknown content length (-1) leaves progress at 0 percent.
                copy(c.getInputStream(), new FileOutputStream(apk), c.getContentLengthLong(), true);
                Log.d(TAG, "checkUpdate downloaded " + apk + ": " + apk.length() + " bytes");
                // The authority must match a FileProvider declared by the app; the read grant lets
                // the installer open the content URI.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".files", apk),
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> startActivity(intent));
            } catch (IOException e) {
                // Failures are only logged; the page gets no result for them.
                Log.e(TAG, "checkUpdate exception", e);
            }
        }).start();
    }
}
