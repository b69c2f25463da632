/*
 * Gets a test to the camera preview, either from a camera card or from an alert card, and reads
 * what the preview shows. The preview holds a live layout and a playback layout. shownLayout picks
 * the visible one and picture finds its image view. shownPixel and waitForFrame read the bitmap in
 * that view, so they assume a frame has been drawn.
 */
package com.galsaro.blueiris.library;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;

/** The steps that reach the camera preview: a camera from the camera list, an alert from the alert list. */
abstract class PreviewHarness extends CameraHarness {

    /** Login, then a tap on the camera's card in the camera list. */
    CameraPreviewFragment openCamera(String title) throws Exception {
        View card = cameraCard(title);
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        click(card);
        waitFor(() -> content() instanceof CameraPreviewFragment);
        return (CameraPreviewFragment) content();
    }

    /** Login, the alert list from the side menu, then a tap on the card at the position. */
    CameraPreviewFragment openAlert(int position) throws Exception {
        login();
        menu(2);
        RecyclerView list = view(R.id.cardsview);
        // card reads a laid-out child, so both the item count and the child count must pass
        // position.
        waitFor(() -> list.getAdapter().getItemCount() > position && list.getChildCount() > position);
        click(AlertListTest.card(list, position));
        return (CameraPreviewFragment) content();
    }

    /** The preview's layout in use: live view or playback. */
    static View shownLayout(CameraPreviewFragment preview) {
        View live = preview.getView().findViewById(R.id.liveLayout);
        // Any visibility other than VISIBLE on the live layout means playback.
        return live.getVisibility() == View.VISIBLE ? live : preview.getView().findViewById(R.id.playLayout);
    }

    static PinchImageView picture(CameraPreviewFragment preview) {
        return shownLayout(preview).findViewById(R.id.imageview_compontent);
    }

    /** Waits until the preview shows a decoded frame: its bitmap is there and a pixel is opaque. */
    void waitForFrame(CameraPreviewFragment preview) throws Exception {
        // A fully opaque corner pixel shows that a frame was drawn, not only that a bitmap exists.
        waitFor(() -> picture(preview).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture(preview).getDrawable()).getBitmap() != null
                && shownPixel(preview, 0, 0)[3] == 255);
    }

    /** The R, G, B, A bytes of the shown picture's pixel, as the frame's memory holds them. */
    static int[] shownPixel(CameraPreviewFragment preview, int x, int y) {
        Bitmap shown = ((BitmapDrawable) picture(preview).getDrawable()).getBitmap();
        ByteBuffer bytes = ByteBuffer.allocate(shown.getByteCount());
        shown.copyPixelsToBuffer(bytes);
        // Four bytes per pixel, row by row: at width 320, x 2 and y 1 start at (320 + 2) * 4 =
        // 1288.
        int at = (y * shown.getWidth() + x) * 4;
        // Masking with 0xFF gives 0 to 255 rather than negative bytes.
        return new int[]{bytes.get(at) & 0xFF, bytes.get(at + 1) & 0xFF, bytes.get(at + 2) & 0xFF, bytes.get(at + 3) & 0xFF};
    }
}
