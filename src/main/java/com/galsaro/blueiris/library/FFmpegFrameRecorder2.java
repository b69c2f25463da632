/*
 * Adds nothing to javacv's FFmpegFrameRecorder beyond this four-argument constructor, so every
 * recording setting and the start and stop calls go to the inherited methods.
 */
package com.galsaro.blueiris.library;

import org.bytedeco.javacv.FFmpegFrameRecorder;

/**
 * Recorder for the local movie recording of the preview: javacv's FFmpegFrameRecorder, built from
 * a file path, the frame size and the audio channel count (0 records video only).
 */
public class FFmpegFrameRecorder2 extends FFmpegFrameRecorder {

    public FFmpegFrameRecorder2(String filename, int imageWidth, int imageHeight, int audioChannels) {
        super(filename, imageWidth, imageHeight, audioChannels);
    }
}
