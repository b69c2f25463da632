/*
 * Stand-in for camview's eu.livotov.labs.android.camview.ScannerLiveView (livotov), which no
 * registry here serves. The real view shows the camera's picture and decodes codes in it; this host
 * has no camera, so it is a plain FrameLayout that tells its listener when it starts and stops,
 * and passes on a text its decoder hands over (ZXDecoder.decoded) while it is scanning.
 */
package eu.livotov.labs.android.camview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import eu.livotov.labs.android.camview.scanner.decoder.zxing.ZXDecoder;

public class ScannerLiveView extends FrameLayout {

    public interface ScannerViewEventListener {
        void onScannerStarted(ScannerLiveView scanner);

        void onScannerStopped(ScannerLiveView scanner);

        void onScannerError(Throwable err);

        void onCodeScanned(String data);
    }

    private ScannerViewEventListener listener;
    private boolean scanning;

    public ScannerLiveView(Context context) {
        super(context);
    }

    public ScannerLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScannerViewEventListener(ScannerViewEventListener listener) {
        this.listener = listener;
    }

    public void setDecoder(ZXDecoder decoder) {
        decoder.setScanner(this);
    }

    public void startScanner() {
        // No camera is opened here, unlike the library, which starts a camera preview; the
        // listener is told at once.
        scanning = true;
        if (listener != null) {
            listener.onScannerStarted(this);
        }
    }

    public void stopScanner() {
        if (scanning) {
            scanning = false;
            if (listener != null) {
                listener.onScannerStopped(this);
            }
        }
    }

    /** A text the decoder read from a code; reaches the listener while scanning. */
    public void onCodeDecoded(String data) {
        if (scanning && listener != null) {
            listener.onCodeScanned(data);
        }
    }
}
