/*
 * Converts signed 16-bit little-endian samples from the wrapped stream into 8-bit u-law as they
 * are read. read pulls raw bytes into mPcm, joins each pair into a sample, optionally scales it,
 * and passes it to encode, which gives one output byte per sample. An odd last byte stays at the
 * front of mPcm, so a sample split across two reads is still joined. The single-byte read goes
 * through the same path, and once close has run every read throws.
 */
package com.galsaro.blueiris.library;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that reads 16-bit little-endian PCM from a wrapped stream and gives G.711 u-law,
 * one byte for every two bytes read. With a positive max, each sample is first scaled by
 * 32767 / max, so a sample of size max comes out at full scale.
 */
public class UlawEncoderInputStream extends InputStream {

    // G.711 u-law: the bias added before finding the segment, and the largest magnitude encoded
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    private InputStream mIn;
    private final int mMax;

    // PCM bytes read but not yet encoded. Only an odd byte is ever carried over between calls.
    private final byte[] mPcm = new byte[1024];
    private int mPcmCount = 0;

    private final byte[] mOneByte = new byte[1];

    /**
     * @param in  16-bit little-endian PCM
     * @param max largest sample size expected in the input; 0 or less means no scaling
     */
    public UlawEncoderInputStream(InputStream in, int max) {
        mIn = in;
        mMax = max;
    }

    /**
     * Encodes one sample to u-law: sign, 3-bit segment and 4-bit mantissa, all bits inverted.
     */
    private static byte encode(int pcm) {
        int sign = 0;
        if (pcm < 0) {
            sign = 0x80;
            pcm = -pcm;
        }
        if (pcm > CLIP)
            pcm = CLIP;
        // Worked example: 1000 becomes 1132 (0x46C), whose top set bit is bit 10, so the segment
        // is 3 and the mantissa is (1132 >> 6) & 0x0F = 1, giving ~0x31 = 0xCE. A zero sample
        // becomes 132, which sets bit 7, so the segment is 0, the mantissa is 0 and the byte is
        // 0xFF.
        pcm += BIAS;

        // The segment is the position of the highest set bit from bit 7 (segment 0) to bit 14 (7)
        int segment = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && segment > 0; mask >>= 1)
            segment--;
        int mantissa = (pcm >> (segment + 3)) & 0x0F;

        return (byte) ~(sign | (segment << 4) | mantissa);
    }

    /**
     * Fills buf with up to length u-law bytes. It keeps reading while the wrapped stream has
     * bytes available, so a stream held in memory gives all its samples in one call.
     *
     * @return the number of bytes given, or -1 at the end of the input
     */
    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (mIn == null)
            throw new IOException("stream closed");
        if (length == 0)
            return 0;

        int done = 0;
        boolean end = false;
        while (done < length && !end) {
            // Two PCM bytes make one output byte, so at most twice the remaining room is read,
            // capped by the buffer; a carried byte already fills slot 0.
            int wanted = Math.min(mPcm.length, 2 * (length - done));
            int got = mIn.read(mPcm, mPcmCount, wanted - mPcmCount);
            if (got < 0) {
                end = true;
                got = 0;
            }
            mPcmCount += got;

            int samples = mPcmCount / 2;
            for (int i = 0; i < samples; i++) {
                // The low byte is masked to 0..255 while the high byte keeps its sign through the
                // shift: bytes 0x18, 0xFC give -1000.
                int pcm = (mPcm[2 * i] & 0xFF) | (mPcm[2 * i + 1] << 8);
                // The product stays under 2^31 even at the extremes, and anything past full scale
                // is cut to CLIP inside encode.
                if (mMax > 0)
                    pcm = pcm * 32767 / mMax;
                buf[offset + done] = encode(pcm);
                done++;
            }

            // Keep an odd last byte as the low byte of the next sample
            if ((mPcmCount & 1) != 0) {
                mPcm[0] = mPcm[mPcmCount - 1];
                mPcmCount = 1;
            } else {
                mPcmCount = 0;
            }

            // Returns once something was produced and the source has nothing more ready, instead
            // of blocking to fill the buffer.
            if (done > 0 && mIn.available() <= 0)
                break;
        }

        // Gives -1 only when the source ended and this call produced nothing.
        if (done == 0 && end)
            return -1;
        return done;
    }

    @Override
    public int read() throws IOException {
        int n = read(mOneByte, 0, 1);
        if (n == -1)
            return -1;
        return mOneByte[0] & 0xFF;
    }

    @Override
    public void close() throws IOException {
        if (mIn != null) {
            InputStream in = mIn;
            // The field is cleared first, so a second close does nothing.
            mIn = null;
            in.close();
        }
    }
}
