/*
 * Tests playback through the bridge: file and HTTP sources, DASH, switching player types,
 * rebuilding on a buffer change, window and volume, tracks, error codes, refresh rate and a
 * picture-in-picture player. Media come from the test resources under /media and are decoded by
 * the decoders that AppTestBase registers. The players work on their own threads while Page.idle
 * runs the main looper, so tests wait with until() before asserting. Results are read through the
 * bridge's getters, the activity's fields and the st(...) scripts the page gets.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.Display;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Play, DASH, player type, tuning, window and volume, tracks, refresh rate, PiP. */
public class PlayerTest extends AppTestBase {

    void playClip() throws Exception {
        page.videoSetSrc(media("clip.mp4"));
        // getAudioTracks() returns JSON text, so length() > 2 means more than an empty "[]", that
        // is, at least one track is known.
        until(() -> page.videoGetDuration() == 2000 && page.getAudioTracks().length() > 2);
    }

    @Test
    public void playsAStreamOverHttpWithTheUserAgent() throws Exception {
        String url = serve(Files.readAllBytes(Paths.get(media("clip.mp4").substring(7)))) + "clip.mp4";
        page.videoSetSrc(url, "agent/2");
        until(() -> scripts().contains("st(3)"));
        // The first request line starts with the method and the user agent passed to videoSetSrc.
        assertTrue(requests.get(0).startsWith("GET agent/2"));
        assertEquals(2000, page.videoGetDuration());
        assertEquals(160, page.videoWidth());
        assertEquals(120, page.videoHeight());
        page.videoPause();
        page.videoSetPos(500);
        // A seek while paused must land at 500 ms and keep the player paused.
        until(() -> page.videoGetPos() == 500 && !page.videoIsPlaying());
        page.videoContinue();
        // Passes once playback resumes or the page gets st(4).
        until(() -> page.videoIsPlaying() || scripts().contains("st(4)"));
    }

    @Test
    public void playsDash() throws Exception {
        // The MPD is loaded from a file URL, with an empty third argument.
        page.videoSetSrcDash(media("dash/clip.mpd"), "agent/3", "");
        until(() -> page.videoGetDuration() == 2000 && page.videoWidth() == 160);
        assertEquals("33388", page.getVideoBitrate());
    }

    @Test
    public void playerTypeSwitchCarriesTheSource() throws Exception {
        playClip();
        // Type 1 must create activity.mediaPlayer and play the same source with no new
        // videoSetSrc.
        page.changePlayerType(1);
        until(() -> activity.mediaPlayer != null && page.videoIsPlaying());
        assertEquals(2000, page.videoGetDuration());
        page.changePlayerType(3);
        // Type 3 is PlayerType.EXO_MOD and uses activity.player again, with the source carried
        // over.
        until(() -> activity.player != null && page.videoGetDuration() == 2000);
        assertEquals(MainActivity.PlayerType.EXO_MOD, activity.playerType);
    }

    @Test
    public void bufferChangeRebuildsThePlayerWithTheSource() throws Exception {
        playClip();
        ExoPlayer before = activity.player;
        page.setMediaBuffer(1000);
        // The ExoPlayer is replaced at once, with no idling, and the new one loads the old source
        // again.
        assertNotSame(before, activity.player);
        until(() -> page.videoGetDuration() == 2000 && page.getMediaBufferLen() >= 0);
    }

    @Test
    public void windowVolumeAndVolumeKeys() throws Exception {
        page.setVideoSize(10, 20, 300, 200);
        // The third argument, 300, becomes the video view's layout width.
        assertEquals(300, activity.videoView.getLayoutParams().width);
        page.setVolume(40);
        assertEquals(40, page.getVolume());
        playClip();
        page.videoSetPos(0);
        // In mode 1, the right key raises the volume by VOLUME_STEP while a video plays.
        page.setRLKeyForVolume(1);
        until(page::videoIsPlaying);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(40 + MainActivity.VOLUME_STEP, page.getVolume());
    }

    @Test
    public void tracksByIdToggleWrapsAndPreferredLanguage() throws Exception {
        playClip();
        assertEquals("en", new JSONArray(page.getAudioTracks()).getJSONObject(0).getString("lang"));
        assertEquals(0, page.getSelectedAudio());
        // toggleTrack returns JSON naming the newly selected track, here track 1 ("ru"); a second
        // toggle goes from the last track back to track 0.
        assertTrue(page.toggleTrack().contains("\"ru\""));
        until(() -> page.getSelectedAudio() == 1);
        assertTrue(page.toggleTrack().contains("\"en\""));
        until(() -> page.getSelectedAudio() == 0);
        // A preferred language switches the current selection to the matching track, index 1.
        page.setPrefAudioLang("ru");
        until(() -> page.getSelectedAudio() == 1);
        page.deselectTrack(1);
        // -1 means no audio track is selected; selectTrack(0) restores one.
        until(() -> page.getSelectedAudio() == -1);
        page.selectTrack(0);
        until(() -> page.getSelectedAudio() == 0);
        assertEquals(1, new JSONArray(page.getSubtitles()).length());
        page.selectSubtitle(0);
        until(() -> page.getSelectedSubtitle() == 0);
        // Subtitle index -1 turns subtitles off.
        page.selectSubtitle(-1);
        until(() -> page.getSelectedSubtitle() == -1);
        assertEquals(4, new JSONArray(page.getTrackInfo()).length());
        assertTrue(page.getCodecsInfo().contains("avc1"));
        assertEquals("25.0", page.getVideoFrameRate());
    }

    @Test
    public void errorsReachThePageAsCodes() throws Exception {
        page.videoSetSrc("file:///no/such.mp4");
        // A missing file must reach the page as st(EXO_ERROR_SOURCE).
        until(() -> scripts().contains("st(" + JSAppInterface.EXO_ERROR_SOURCE + ")"));
        IOException io = new IOException();
        // errorCode maps ExoPlaybackException types to source, unexpected and remote codes.
        assertEquals(JSAppInterface.EXO_ERROR_SOURCE, MainActivity.errorCode(ExoPlaybackException.createForSource(io, 0)));
        assertEquals(JSAppInterface.EXO_ERROR_UNEXPECTED, MainActivity.errorCode(ExoPlaybackException.createForUnexpected(new RuntimeException(), 0)));
        assertEquals(JSAppInterface.EXO_ERROR_REMOTE, MainActivity.errorCode(ExoPlaybackException.createForRemote("x")));
        // A plain PlaybackException caused by OutOfMemoryError gives the out-of-memory code; with
        // no cause it gives the unexpected code.
        assertEquals(JSAppInterface.EXO_ERROR_OUT_OF_MEMORY, MainActivity.errorCode(new PlaybackException("m", new OutOfMemoryError(), 0)));
        assertEquals(JSAppInterface.EXO_ERROR_UNEXPECTED, MainActivity.errorCode(new PlaybackException("m", null, 0)));
    }

    @Test
    public void refreshRateFitsTheVideoAndFallsBackToTheDefault() throws Exception {
        // Three 1080p modes, with ids 1 to 3 at 60, 50 and 24 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1920, 1080, 60f),
                new Display.Mode(2, 1920, 1080, 50f), new Display.Mode(3, 1920, 1080, 24f));
        // Turns automatic matching on, with 60 Hz as the default rate.
        page.setAutoRefreshRate(1, 60);
        playClip();
        // The 25 fps clip gets mode 2 (50 Hz, twice 25).
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        page.videoStop();
        // Stopping goes back to the 60 Hz default, mode 1.
        assertEquals(1, activity.getWindow().getAttributes().preferredDisplayModeId);
        activity.applyRefreshRate(23.976f);
        // 23.976 fps gets the 24 Hz mode, id 3.
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
        page.setAutoRefreshRate(1, 0);
        page.videoStop();
        // With a default of 0, stopping sets the mode id to 0, which leaves the choice of mode to
        // the system.
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void pictureInPictureIsASecondMutedPlayer() throws Exception {
        page.setPipSize(5, 5, 100, 80);
        page.playPip(media("clip.mp4"));
        assertEquals(View.VISIBLE, activity.pipView.getVisibility());
        // The picture-in-picture player is separate from the main one and starts at volume 0.
        assertEquals(0f, activity.pipPlayer.getVolume(), 0f);
        until(() -> activity.pipPlayer.getDuration() == 2000);
        page.hidePip();
        assertEquals(View.GONE, activity.pipView.getVisibility());
    }
}
