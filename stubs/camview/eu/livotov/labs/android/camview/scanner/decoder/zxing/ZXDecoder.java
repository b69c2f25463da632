/*
 * Stand-in for camview's eu.livotov.labs.android.camview.scanner.decoder.zxing.ZXDecoder (livotov),
 * which no registry here serves. The real one decodes camera frames with ZXing; this host has no
 * camera, so it keeps the scan area it is given and hands a decoded text on to the scanner it
 * serves.
 */
package eu.livotov.labs.android.camview.scanner.decoder.zxing;

import eu.livotov.labs.android.camview.ScannerLiveView;

public class ZXDecoder {

    /**
     * Never read here; the library limits decoding to this part of each frame.
     */
    private double scanAreaPercent = 0.7;
    private ScannerLiveView scanner;

    /** Part of the camera view (0..1) that would be decoded. */
    public void setScanAreaPercent(double scanAreaPercent) {
        this.scanAreaPercent = scanAreaPercent;
    }

    /** Called by the scanner it is set on. */
    public void setScanner(ScannerLiveView scanner) {
        this.scanner = scanner;
    }

    /** A text decoded from a code in view goes to the scanner's listener. */
    public void decoded(String text) {
        if (scanner != null && text != null) {
            scanner.onCodeDecoded(text);
        }
    }
}
