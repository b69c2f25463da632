/*
 * Tests the camera preview's controls against the server: live and alert audio, background audio
 * through the bound service, push-to-talk, playback speed, seeking, pausing while connecting,
 * recording to movies, deleting an alert and casting. Robolectric shadows sit between the app and
 * the device: an AudioTrack listener measures what is played, an AudioRecord source feeds the
 * microphone, and overriding the AsyncTask executor holds tasks back to force an order of events
 * that threads alone would rarely give. Listeners and sources are global, so each test removes its
 * own in finally. Server state is read and changed under the server's lock.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import server.Pictures;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends PreviewHarness {

    /** A card of an alert (not a section title) in the alert list. */
    static final int ALERT_CARD = 3;

    @Test
    public void audioButtonPlaysTheStreamsToneAlsoInBackgroundUntilTurnedOffAndAgainWhenTurnedOn() throws Exception {
        // Bound before the preview opens so the app's bind reaches this service.
        BackgroundAudio service = bindBackgroundAudio();
        // Lets audio keep playing while the activity is paused.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("background_audio", true).commit();
        AtomicInteger loudest = new AtomicInteger();
        AtomicLong last = new AtomicLong();
        AtomicBoolean hold = new AtomicBoolean(), held = new AtomicBoolean();
        // Runs on the playing thread for each write. It stamps the time, tracks the loudest 8000
        // Hz sample and, while hold is set, blocks that thread inside its write.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> {
            last.set(System.currentTimeMillis());
            if (format.getSampleRate() == 8000) loudest.accumulateAndGet(peak(pcm), Math::max);
            while (hold.get()) { // a write that takes its time, as a full track's does
                held.set(true);
                try { Thread.sleep(10); } catch (InterruptedException ignored) { }
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            CameraPreviewFragment preview = openCamera("Garage (garage)");
            View audio = shownLayout(preview).findViewById(R.id.audio_button);
            click(audio);
            // the stand-in's tone: u-law of a sine of amplitude 8000
            waitFor(() -> loudest.get() > 7000);
            // Within 300 of the amplitude, since the u-law coded tone is not exact.
            assertEquals(8000, loudest.get(), 300);

            controller.pause();
            loudest.set(0);
            // While paused, the tone must come back and the service must have gone foreground with
            // a notification.
            waitFor(() -> loudest.get() > 7000 && shadowOf(service).getLastForegroundNotification() != null);
            controller.resume();

            click(audio);
            // Once turned off, more than a second passes with no write at all, and the button
            // shows the no-sound drawable.
            waitFor(() -> System.currentTimeMillis() - last.get() > 1000);
            assertEquals(R.drawable.nosound, shadowOf(audio.getBackground()).getCreatedFromResId());

            // off and on again while the playing thread is still in a write: the tone comes back
            loudest.set(0);
            click(audio);
            waitFor(() -> loudest.get() > 7000);
            hold.set(true);
            // held confirms the playing thread is blocked in a write before the taps below.
            waitFor(held::get);
            click(audio);
            waitFor(() -> preview.isPlaying); // the stream without sound has taken over
            click(audio);
            service.sendAudio(null);
            waitFor(() -> service.music != null); // the new stream's audio has started
            loudest.set(0);
            // Releases the old write; the tone must still come through, now from the new stream.
            hold.set(false);
            waitFor(() -> loudest.get() > 7000);
        } finally {
            // Also cleared in finally, so a failed wait never leaves the playing thread spinning.
            hold.set(false);
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    /**
     * The system binds the service: created, then its binder handed to the connection, at once as
     * a device binds the app's own service before the restarted stream answers.
     */
    BackgroundAudio bindBackgroundAudio() {
        BackgroundAudio service = Robolectric.setupService(BackgroundAudio.class);
        // Any bindService for this component gets the service's binder, and onServiceConnected is
        // called at once rather than posted.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudio.class), service.onBind(null));
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        return service;
    }

    @Test
    public void audioButtonOnAnAlertPlaysItsClipsSound() throws Exception {
        bindBackgroundAudio();
        AtomicInteger loudest = new AtomicInteger();
        // Counts every write whatever its sample rate, since the alert clip's format is not
        // checked.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> loudest.accumulateAndGet(peak(pcm), Math::max);
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            CameraPreviewFragment preview = openAlert(ALERT_CARD);
            waitForFrame(preview);
            click(shownLayout(preview).findViewById(R.id.audio_button));
            waitFor(() -> loudest.get() > 7000);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    static int peak(byte[] pcm) {
        int peak = 0;
        // Reads little-endian 16-bit samples, so bytes 0x40 and 0x1F read as 8000; the largest
        // magnitude is returned and a trailing odd byte is ignored.
        for (int i = 0; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
        return peak;
    }

    @Test
    public void holdingTalkSendsTheMicrophoneToTheCamera() throws Exception {
        // a microphone hearing a tone, giving its samples as they come, unless it stalls
        AtomicLong heard = new AtomicLong();
        AtomicInteger reads = new AtomicInteger();
        AtomicBoolean stall = new AtomicBoolean();
        // Every AudioRecord read in the app now comes from this source.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Keeps counting across reads so the sine stays continuous from one buffer to the
            // next.
            long sample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Stamped at the start of each read, so a gap of over a second means nothing is
                // reading the microphone.
                heard.set(System.currentTimeMillis());
                reads.incrementAndGet();
                while (stall.get()) Thread.onSpinWait();
                // Paced like a real microphone: 88200 bytes per second is 44100 samples of 2
                // bytes, so 4410 bytes sleep 50 ms.
                SystemClock.sleep(sizeInBytes * 1000L / 88200);
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2, sample++) {
                    // A 440 Hz sine of amplitude 10000 at 44100 samples per second, written low
                    // byte first.
                    short v = (short) (10000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                    audioData[i] = (byte) v;
                    audioData[i + 1] = (byte) (v >> 8);
                }
                return sizeInBytes;
            }
        });
        try {
            CameraPreviewFragment preview = openCamera("Garage (garage)");
            View talk = shownLayout(preview).findViewById(R.id.talk_button);
            waitFor(talk::isEnabled);
            // held longer than half a second: talks until let go
            press(talk);
            long down = System.currentTimeMillis();
            assertEquals(R.drawable.talkon, shadowOf(talk.getBackground()).getCreatedFromResId());
            // talked is what the server recorded for garage; both the sent amount and the
            // half-second hold must pass.
            waitFor(() -> talked() > 8192 && System.currentTimeMillis() - down > 600);
            // let go while the microphone stalls, so this talk's task ends after the next talk starts
            stall.set(true);
            int read = reads.get();
            // A read that starts after stall is set is surely stuck, so this talk's task can't end
            // before the release.
            waitFor(() -> reads.get() > read);
            release(talk);
            assertEquals(R.drawable.talk, shadowOf(talk.getBackground()).getCreatedFromResId());
            // a short tap at once: talks until the next tap, sent as well; its microphone task is
            // held until the last one has let the microphone go
            List<Runnable> held = new ArrayList<>();
            // AsyncTasks started by the tap are captured here rather than run, until they are
            // executed below.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            press(talk);
            release(talk);
            ShadowPausedAsyncTask.overrideExecutor(null);
            assertEquals(R.drawable.talkon, shadowOf(talk.getBackground()).getCreatedFromResId());
            stall.set(false);
            // Unstalled, the old read finishes; a second with no reads shows the old task let the
            // microphone go before the held one starts.
            waitFor(() -> System.currentTimeMillis() - heard.get() > 1000);
            // Only now does the new talk's task run, on the real pool.
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
            long sent = talked();
            // The new talk sends more than 8192 beyond what was recorded before it.
            waitFor(() -> talked() > sent + 8192);
            press(talk);
            release(talk);
            assertEquals(R.drawable.talk, shadowOf(talk.getBackground()).getCreatedFromResId());
            // the microphone is let go
            waitFor(() -> System.currentTimeMillis() - heard.get() > 1000);
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    static void press(View button) {
        // Down and up both land at the same point, with the current uptime as both the down time
        // and the event time.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    static void release(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    long talked() throws Exception {
        synchronized (server) {
            // Zero until the server records any talk, and optLong gives zero for a missing garage
            // entry.
            return server.state.has("talk") ? server.state.getJSONObject("talk").optLong("garage") : 0;
        }
    }

    @Test
    public void alertPlaysItsClipWithTheSeekBarFollowing() throws Exception {
        CameraPreviewFragment preview = openAlert(ALERT_CARD);
        waitForFrame(preview);
        int colour = Pictures.colour(serverCamera(preview.getArguments().getString("camera"))).getRGB();
        int[] corner = shownPixel(preview, 0, 0);
        // Each channel must be within 6 of the colour the server uses for that camera.
        assertEquals(Color.red(colour), corner[0], 6);
        assertEquals(Color.green(colour), corner[1], 6);
        assertEquals(Color.blue(colour), corner[2], 6);
        SeekBar seek = shownLayout(preview).findViewById(R.id.seeker);
        int first = seek.getProgress();
        // The seek bar moving more than 1000 shows that playback advances.
        waitFor(() -> seek.getProgress() > first + 1000);
    }

    @Test
    public void fasterPlaybackEndsAtTheClipsEndThenSeekingWhileStoppedShowsThatOneFrame() throws Exception {
        CameraPreviewFragment preview = openAlert(ALERT_CARD);
        View play = shownLayout(preview).findViewById(R.id.play_button);
        View speedUp = shownLayout(preview).findViewById(R.id.speed_up_button);
        waitForFrame(preview);
        // the first tap's restarted stream is held back, so the second tap cancels one that never ran
        List<Runnable> held = new ArrayList<>();
        // The first tap's stream task is captured and runs only after the second tap has cancelled
        // it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(speedUp);
        waitFor(() -> preview.isPlaying);
        ShadowPausedAsyncTask.overrideExecutor(null);
        click(speedUp);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // The second tap takes the speed to 16x.
        assertEquals("16x", text(shownLayout(preview), R.id.speed_value));
        // 12 s at 16x: the end packet stops it
        waitFor(() -> !preview.isPlaying && shadowOf(play.getBackground()).getCreatedFromResId() == R.drawable.play2);

        SeekBar seek = shownLayout(preview).findViewById(R.id.seeker);
        // Called directly, as the seek bar's listener would be around a drag.
        preview.onStartTrackingTouch(seek);
        seek.setProgress(5000);
        preview.onStopTrackingTouch(seek);
        // one picture at speed 0, its time from X-UTC: the alert's time (a whole minute) + 6 of its 12 s
        waitFor(() -> text(shownLayout(preview), R.id.timeCode).contains(":06.000") && !preview.isPlaying);
        // The seek bar stays where it was put rather than jumping after the single frame.
        assertEquals(5000, seek.getProgress());
        assertEquals(R.drawable.play2, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pauseAndPlayWhileTheStreamIsConnectingPlaysItOnceConnected() throws Exception {
        CameraPreviewFragment preview = openAlert(ALERT_CARD);
        View play = shownLayout(preview).findViewById(R.id.play_button);
        SeekBar seek = shownLayout(preview).findViewById(R.id.seeker);
        waitForFrame(preview);
        click(play);
        // The preview's CameraThread field going null shows the stream stopped after the pause.
        waitFor(() -> ReflectionHelpers.getField(preview, "CameraThread") == null);
        // ucon holds the current connection; a different object below means a new one was opened.
        Object first = ReflectionHelpers.getField(preview, "ucon");
        // the server answers no stream while it is held: the next one stays connecting
        synchronized (server) {
            click(play);
            waitFor(() -> ReflectionHelpers.getField(preview, "ucon") != first);
            click(play);
            // Two more taps while the new stream is still connecting, pause then play, must not be
            // lost.
            click(play);
        }
        assertEquals(R.drawable.pause2, shadowOf(play.getBackground()).getCreatedFromResId());
        int at = seek.getProgress();
        // Once the lock is released the held stream connects and plays.
        waitFor(() -> seek.getProgress() > at + 1000);
    }

    @Test
    public void recordButtonWritesThePlayedFramesToAMovieForTheGallery() throws Exception {
        CameraPreviewFragment preview = openAlert(ALERT_CARD);
        waitForFrame(preview);
        View record = shownLayout(preview).findViewById(R.id.strip_button);
        click(record);
        // Recording starts at once on the tap, while frames keep playing.
        assertTrue(preview.recording);
        long started = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - started > 2000);
        // stopped and started again at once: a second movie
        click(record);
        click(record);
        assertTrue(preview.recording);
        long again = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - again > 2000);
        click(record);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "BlueIris");
        // Each stopped movie asks for a media scan, so two requests mean both files are done.
        waitFor(() -> scanned().size() == 2);
        File[] movies = folder.listFiles();
        // The sorted names must match the scan order, and the folder must hold only these two
        // movies.
        Arrays.sort(movies);
        assertEquals(Arrays.asList(movies), scanned());
        for (File file : movies) {
            FFmpegFrameGrabber movie = new FFmpegFrameGrabber(file);
            movie.start();
            int frames = 0;
            while (movie.grabImage() != null) frames++;
            assertEquals(320, movie.getImageWidth());
            movie.stop();
            // At least 5 frames from about two seconds of playback.
            assertTrue("frames: " + frames, frames >= 5);
        }
    }

    /** The files of the media scans asked for. */
    List<File> scanned() {
        List<File> files = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Takes the path of each scan request's data URI, in the order the requests were sent.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) files.add(new File(sent.getData().getPath()));
        }
        return files;
    }

    @Test
    public void deleteOnAnAlertRemovesItAndGoesBackToTheList() throws Exception {
        String path = openAlert(ALERT_CARD).getArguments().getString("cameraPath");
        // Option 4 deletes the alert shown, after the confirmation below.
        AlertListTest.clickOption(activity, 4);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> content() instanceof AlertListFragment && content().isVisible());
        JSONArray alerts = server.state.getJSONArray("alerts");
        for (int i = 0; i < alerts.length(); i++) {
            // No remaining alert has the deleted one's path.
            assertFalse(alerts.getJSONObject(i).getString("path").equals(path));
        }
        assertEquals(3, alerts.length());
    }

    @Test
    public void connectedCastDeviceIsSentTheCamerasImageUrl() throws Exception {
        CameraPreviewFragment preview = openCamera("Front Door (front)");
        waitForFrame(preview);
        DataCastManager cast = activity.mCastManager;
        cast.setConnected(true);
        try {
            // Built from the server's port and the current session, the query is exactly what the
            // cast device must be sent.
            String url = "http://127.0.0.1:" + server.port() + "/image/front/2.0?session=" + app.getCurrentSession()
                    + "&audio=0&stream=0&extend=1";
            waitFor(() -> url.equals(cast.getLastMessage()));
            assertEquals(activity.getString(R.string.namespace), cast.getLastNamespace());
            // While casting, the picture shows the cast background drawable.
            waitFor(() -> shadowOf(picture(preview).getDrawable()).getCreatedFromResId() == R.drawable.chromecast_background);
        } finally {
            // The connection is undone even when a wait fails.
            cast.setConnected(false);
        }
    }
}
