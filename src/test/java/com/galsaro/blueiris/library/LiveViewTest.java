/*
 * Exercises the live camera preview against the harness's server. It covers decoded frames and
 * their colour, PTZ moves while a button is held, and the brightness, contrast and preset dialogs.
 * It also covers swiping to another camera and the trigger, manual record and snapshot buttons. A
 * last test calls the preview's native audio functions directly, checking u-law decoding, muting,
 * talk resampling, and that stopped or ended streams write nothing. Server state is changed under
 * its lock before the preview opens, and waitFor covers replies that arrive later.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import server.Pictures;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends PreviewHarness {

    @Test
    public void tapOnCameraShowsDecodedFramesOfItsStream() throws Exception {
        CameraPreviewFragment preview = openCamera("Front Door (front)");
        // The picture becomes visible once a frame arrives, and waitForFrame makes sure one has
        // been decoded.
        waitFor(() -> picture(preview).getVisibility() == View.VISIBLE);
        waitForFrame(preview);
        int colour = Pictures.colour(serverCamera("front")).getRGB();
        // The top-left pixel must match the colour the server paints this camera in, within 6 per
        // channel, and be fully opaque; the frame is 320 pixels wide.
        int[] corner = shownPixel(preview, 0, 0);
        assertEquals(320, ((BitmapDrawable) picture(preview).getDrawable()).getBitmap().getWidth());
        assertEquals(Color.red(colour), corner[0], 6);
        assertEquals(Color.green(colour), corner[1], 6);
        assertEquals(Color.blue(colour), corner[2], 6);
        assertEquals(255, corner[3]);
    }

    @Test
    public void ptzButtonPressMovesAndReleaseStops() throws Exception {
        CameraPreviewFragment preview = openCamera("Garage (garage)");
        // The ptz object is the server's live state, so its values change as commands arrive.
        JSONObject ptz = server.state.getJSONObject("ptz").getJSONObject("garage");
        View up = preview.getView().findViewById(R.id.up_button);
        long t = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Pressing up sets moving to 2 and tilt to 1. The release 300 ms later sends a stop,
        // moving -1, and tilt stays at 1.
        waitFor(() -> ptz.getInt("moving") == 2);
        assertEquals(1, ptz.getInt("tilt"));
        up.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> ptz.getInt("moving") == -1);
        assertEquals(1, ptz.getInt("tilt"));
    }

    @Test
    public void brightnessContrastAndPresetDialogsSelectTheCheckedItemAfterACancel() throws Exception {
        synchronized (server) {
            server.state.getJSONObject("ptz").getJSONObject("garage").put("presetnum", 2);
        }
        CameraPreviewFragment preview = openCamera("Garage (garage)");
        // the camera's brightness 8, contrast 3 and preset 2
        int[][] dialogs = {{R.id.bright_button, 8}, {R.id.contrast_button, 3}, {R.id.preset_button, 2}};
        for (int[] dialog : dialogs) {
            View button = preview.getView().findViewById(dialog[0]);
            // opened and cancelled until the camera's state has come and is checked
            waitFor(() -> checked(button) == dialog[1]);
            // Select without a tap; its command is held, as the reply would set the state again
            ShadowPausedAsyncTask.overrideExecutor(command -> { });
            click(button);
            click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            // Positive without a tap keeps the camera's value checked when the dialog is opened
            // again.
            assertEquals(dialog[1], checked(button));
            // The executor is restored so that later commands run again.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** Opens the button's dialog, gives the item it checks and cancels it. */
    int checked(View button) {
        click(button);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog list's checked position is the item read; cancelling with the negative button
        // leaves the camera unchanged.
        int checked = dialog.getListView().getCheckedItemPosition();
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        return checked;
    }

    @Test
    public void swipeGoesToTheNextCameraOfTheGroupListingItsWholeId() throws Exception {
        synchronized (server) {
            // first a group of a camera whose id begins with "front"
            server.state.getJSONArray("cameras").put(new JSONObject(serverCamera("back").toString()).put("optionValue", "frontyard").put("optionDisplay", "Front Yard"));
            JSONArray groups = server.state.getJSONArray("groups");
            // The first group object is appended at the end, and slot 0 is replaced by a copy
            // renamed +Yard that holds only frontyard, so that group comes first.
            groups.put(groups.get(0));
            groups.put(0, new JSONObject(groups.get(0).toString()).put("optionValue", "yard").put("optionDisplay", "+Yard").put("group", new JSONArray().put("frontyard")));
        }
        CameraPreviewFragment preview = openCamera("Front Door (front)");
        waitForFrame(preview);
        // to the right: the camera before it in "+All cameras", from the first to the last
        View picture = picture(preview);
        long t = SystemClock.uptimeMillis();
        // A drag 300 px to the right over 40 ms swipes the picture.
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 100, 0));
        int colour = Pictures.colour(serverCamera("back")).getRGB();
        // The back camera's colour in the corner shows that the swipe switched streams; only red
        // and green are compared.
        waitFor(() -> Math.abs(shownPixel(preview, 0, 0)[0] - Color.red(colour)) < 6 && Math.abs(shownPixel(preview, 0, 0)[1] - Color.green(colour)) < 6);
    }

    @Test
    public void triggerAddsAnAlertForTheCamera() throws Exception {
        CameraPreviewFragment preview = openCamera("Garage (garage)");
        // The new alert is appended, so it sits at index before once the count has grown by one.
        int before = server.state.getJSONArray("alerts").length();
        click(preview.getView().findViewById(R.id.trigger_button));
        waitFor(() -> server.state.getJSONArray("alerts").length() == before + 1);
        JSONObject alert = server.state.getJSONArray("alerts").getJSONObject(before);
        assertEquals("garage", alert.getString("camera"));
        // The camera's lastalert names the new alert's path.
        assertEquals(alert.getString("path"), serverCamera("garage").getString("lastalert"));
    }

    @Test
    public void recordButtonTurnsOnManualRecordingAndTheStreamShowsIt() throws Exception {
        CameraPreviewFragment preview = openCamera("Front Door (front)");
        // strip_button turns on manual recording, which sets config.manrec on the server; the
        // stream then shows the red circle drawable in the live layout.
        click(preview.getView().findViewById(R.id.strip_button));
        waitFor(() -> serverCamera("front").getJSONObject("config").optBoolean("manrec"));
        ImageView circle = preview.getView().findViewById(R.id.liveLayout).findViewById(R.id.circle);
        waitFor(() -> circle.getDrawable() instanceof GradientDrawable
                && shadowOf(circle.getDrawable()).getCreatedFromResId() == R.drawable.redcircle);
    }

    @Test
    public void snapshotSavesTheFrameInPicturesAndTellsTheGallery() throws Exception {
        CameraPreviewFragment preview = openCamera("Front Door (front)");
        waitForFrame(preview);
        click(preview.getView().findViewById(R.id.shutter_button));
        // Exactly one picture lands in the BlueIris folder under the public Pictures directory,
        // and it is a 320 by 240 JPEG.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BlueIris").listFiles();
        assertEquals(1, saved.length);
        BufferedImage jpeg = ImageIO.read(saved[0]);
        assertEquals(320, jpeg.getWidth());
        assertEquals(240, jpeg.getHeight());
        // The last broadcast asks the media scanner to scan that very file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void nativesDecodeULawAndResampleTalk() {
        // u-law bytes to 16-bit little-endian PCM, two bytes out for each byte in
        ByteBuffer pcm = ByteBuffer.allocateDirect(8);
        // Four input bytes give 8 output bytes, the count that is returned.
        assertEquals(8, CameraPreviewFragment.processFrameAudio(0, new byte[]{(byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xFE}, 4, pcm, (byte) 0, 0));
        assertArrayEquals(new short[]{0, 32124, -32124, 8}, shorts(pcm, 4));
        // squelch: a quiet block is muted once nothing loud came before it
        CameraPreviewFragment.resetMuting();
        // With 10 as the last argument instead of 0, the quiet pair comes out as silence.
        CameraPreviewFragment.processFrameAudio(0, new byte[]{(byte) 0xFE, (byte) 0xFE}, 2, pcm, (byte) 0, 10);
        assertArrayEquals(new short[]{0, 0}, shorts(pcm, 2));

        // talk: 44100 Hz mic samples to the server's rate; {input samples consumed, output samples}
        int block = CameraPreviewFragment.initJNI(320, 240, 0, 0);
        assertTrue(block != 0);
        CameraPreviewFragment.initJNITalk(block, 22050);
        ByteBuffer out = ByteBuffer.allocateDirect(22050);
        // At 22050 Hz, 1024 bytes are 512 16-bit samples in and 256 out, half as many.
        assertArrayEquals(new int[]{512, 256}, CameraPreviewFragment.processFrameTalk(block, new byte[1024], 22050, out, 1024));
        CameraPreviewFragment.initJNITalk(block, 8000);
        int consumed = 0, produced = 0, leftover = 0;
        for (int i = 0; i < 10; i++) {
            // Unused bytes are carried over: each call gets leftover + 1024 bytes and uses 2 *
            // vals[0] of them, so leftover grows by 1024 - 2 * vals[0].
            int[] vals = CameraPreviewFragment.processFrameTalk(block, new byte[leftover + 1024], 8000, out, leftover + 1024);
            leftover += 1024 - 2 * vals[0];
            consumed += vals[0];
            produced += vals[1];
        }
        // Output follows the 8000/44100 ratio within one sample; for example, 5120 samples
        // consumed give 928 out.
        assertEquals(consumed * 8000 / 44100, produced, 1);
        // a stop drops the buffers while a thread may still pass them: nothing is written
        assertArrayEquals(new int[]{0, 0}, CameraPreviewFragment.processFrameTalk(block, new byte[1024], 8000, null, 1024));
        // processFrameAudio with a null buffer returns -1.
        assertEquals(-1, CameraPreviewFragment.processFrameAudio(0, new byte[2], 2, null, (byte) 0, 0));
        CameraPreviewFragment.endJNI(block);
        // an ended number reaches nothing, also once a newer stream has started
        int next = CameraPreviewFragment.initJNI(320, 240, 0, 0);
        CameraPreviewFragment.initJNITalk(next, 8000);
        // The ended number still yields nothing after a new stream has started.
        assertArrayEquals(new int[]{0, 0}, CameraPreviewFragment.processFrameTalk(block, new byte[1024], 8000, out, 1024));
        CameraPreviewFragment.endJNI(next);
    }

    static short[] shorts(ByteBuffer pcm, int n) {
        short[] s = new short[n];
        // Rebuilds little-endian 16-bit samples: the low byte is masked to 0..255 and the high
        // byte keeps its sign, so the bytes 0x08, 0x00 give 8.
        for (int i = 0; i < n; i++) s[i] = (short) ((pcm.get(2 * i) & 0xFF) | pcm.get(2 * i + 1) << 8);
        return s;
    }
}
