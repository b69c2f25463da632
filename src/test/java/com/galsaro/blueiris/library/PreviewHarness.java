package com.galsaro.blueiris.library;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;

/** The steps that reach the camera preview: a camera from the camera list, an alert from the alert list. */
abstract class PreviewHarness extends AppHarness {

    /** Login, then a tap on the camera's card in the camera list. */
    CameraPreviewFragment openCamera(String title) throws Exception {
        login();
        RecyclerView cards = content().getView().findViewById(R.id.cardsview);
        waitFor(() -> {
            if (findTitle(cards, title) != null) return true;
            cards.scrollBy(0, 200);
            return false;
        });
        View card = findTitle(cards, title);
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        click(card);
        waitFor(() -> content() instanceof CameraPreviewFragment);
        return (CameraPreviewFragment) content();
    }

    /** Login, the alert list from the side menu, then a tap on the card at the position. */
    CameraPreviewFragment openAlert(int position) throws Exception {
        login();
        menu(2);
        RecyclerView list = content().getView().findViewById(R.id.cardsview);
        waitFor(() -> list.getAdapter().getItemCount() > position && list.getChildCount() > position);
        click(AlertListTest.card(list, position));
        return (CameraPreviewFragment) content();
    }

    static View findTitle(View view, String title) {
        if (view.getId() == R.id.title && ((TextView) view).getText().toString().equals(title)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTitle(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    JSONObject camera(String name) throws Exception {
        JSONArray cameras = server.state.getJSONArray("cameras");
        for (int i = 0; i < cameras.length(); i++) {
            if (cameras.getJSONObject(i).getString("optionValue").equals(name)) return cameras.getJSONObject(i);
        }
        return null;
    }

    /** The preview's layout in use: live view or playback. */
    static View shownLayout(CameraPreviewFragment preview) {
        View live = preview.getView().findViewById(R.id.liveLayout);
        return live.getVisibility() == View.VISIBLE ? live : preview.getView().findViewById(R.id.playLayout);
    }

    static PinchImageView picture(CameraPreviewFragment preview) {
        return shownLayout(preview).findViewById(R.id.imageview_compontent);
    }

    /** The R, G, B, A bytes of the shown picture's pixel, as the frame's memory holds them. */
    static int[] shownPixel(CameraPreviewFragment preview, int x, int y) {
        Bitmap shown = ((BitmapDrawable) picture(preview).getDrawable()).getBitmap();
        ByteBuffer bytes = ByteBuffer.allocate(shown.getByteCount());
        shown.copyPixelsToBuffer(bytes);
        int at = (y * shown.getWidth() + x) * 4;
        return new int[]{bytes.get(at) & 0xFF, bytes.get(at + 1) & 0xFF, bytes.get(at + 2) & 0xFF, bytes.get(at + 3) & 0xFF};
    }
}
