/*
 * Streams audio from a URL and plays it on the device. doInBackground opens an HTTP or HTTPS
 * connection, skips any HTTP response header, and reads a stream header whose fields set up an
 * AudioTrack. It then reads packets that each start with a marker and a type byte, and passes each
 * audio packet to CameraPreviewFragment.processFrameAudio. The PCM that call produces is placed in
 * the shared music field. The PlayAudio thread started by startAudio takes that field and writes
 * it to the track until stopAudio asks it to stop, which happens on cancel or when the task
 * finishes.
 */
package com.galsaro.blueiris.library;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class AudioThread extends AsyncTask<String, Void, Boolean> {
    private AudioTrack audioTrack;
    private PlayAudio myAudio;
    /**
     * Minimum AudioTrack buffer size for the sample rate given in the stream header; it is used as
     * the track's buffer size.
     */
    int audioBufferSize;
    /**
     * Hand-off slot between the reader and PlayAudio: the reader stores each decoded packet here
     * and the player clears it after taking a copy.
     */
    byte[] music;
    /**
     * Direct buffer of packetSize*2 bytes that processFrameAudio fills; it is reallocated only
     * when the packet size changes.
     */
    private ByteBuffer bitmapBufferAudio;
    private int packetSize;
    public byte[] buffer;
    AudioRecord recorder;
    /**
     * Header length measured the first time an HTTP header is seen, minus the four bytes already
     * read; it is used to skip the header on any later read.
     */
    int httpLength = 0;
    int defaultHz = 44100;
    /**
     * Passed unchanged to processFrameAudio with every packet, together with squelch.
     */
    public int block=0;
    int squelch=0,squelchSelected=10;

    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = defaultHz;

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Stops the playback thread, since onPostExecute does not run after a cancel.
        stopAudio();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        InputStream stream;
        Boolean stop=false,connError=true;
        long start;

        start = System.currentTimeMillis();
        connError=false;
        start = System.currentTimeMillis();
        try {
            int size=0;
            URL url = new URL(params[0]);
            HttpURLConnection urlConnection;
            // HTTPS connections are set up with the platform trust managers and the platform
            // hostname verifier, both from BlueIris.
            if (url.getProtocol().toLowerCase().equals("https")) {
                BlueIris.usePlatformTrustManagers();
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setHostnameVerifier(BlueIris.PLATFORM_HOSTNAME_VERIFIER);
                urlConnection = https;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // Both timeouts are 10 s; a read that stalls past this throws an IOException, which
            // ends the stream with connError true.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(10000 /* milliseconds */);
            stream = urlConnection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(stream,8192);
            byte[] buffer;
            ByteArrayOutputStream bos;
            buffer = new byte[4];
            int n;

            buffer = new byte[4];
            // These first four bytes are either the start of an HTTP status line or the stream
            // marker.
            n = bufferedInputStream.read(buffer,0,4);
            String str = new String(buffer, "UTF8");
            // skip an HTTP response header that precedes the stream
            if(str!=null&&str.toLowerCase().contains("http")) {
                if (httpLength==0) {
                    // read byte by byte up to the blank line, so nothing after the headers is taken
                    String theHeaders = "";
                    while (!theHeaders.endsWith("\r\n\r\n") && (n = bufferedInputStream.read()) >= 0) {
                        theHeaders += (char) n;
                    }
                    // Reads the four bytes that follow the blank line, so the marker check below
                    // sees the stream header.
                    n = bufferedInputStream.read(buffer,0,4);
                    str = new String(buffer, "UTF8");
                    httpLength=theHeaders.length();
                } else {
                    bufferedInputStream.skip(httpLength);
                    n = bufferedInputStream.read(buffer,0,4);
                    str = new String(buffer, "UTF8");
                }
            }
            // Stream header layout: marker, a byte for maxPackets, a length byte, then up to 58
            // bytes of fields read into bb.
            if(str!=null&&str.toLowerCase().contains("blue")) {

                byte[] b = new byte[1];
                b = new byte[1];
                n = bufferedInputStream.read(b,0,1);
                int maxPackets = b[0] & 0xFF;
                n = bufferedInputStream.read(b,0,1);
                int bbLength = b[0] & 0xFF;
                byte[] bb = new byte[58];
                n = bufferedInputStream.read(bb,0,bbLength);
                // Width and height are little-endian 16-bit values at bb offsets 4 and 8.
                int imageWidth = ((bb[5] & 0xFF) << 8) | (bb[4] & 0xFF);
                int imageHeight = ((bb[9] & 0xFF) << 8) | (bb[8] & 0xFF);
                boolean audioDisabled=false;
                try {
                    // If the recorder cannot be created, audioDisabled is set and no AudioTrack is
                    // built, but packets are still read and decoded.
                    int bufferSize = AudioRecord.getMinBufferSize(defaultHz, channelConfig, audioFormat);
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, defaultHz, channelConfig, audioFormat, bufferSize);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    audioDisabled = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    audioDisabled = true;
                }
                if (audioDisabled == false) {
                    // A track is built only when maxPackets is above 1.
                    if (maxPackets > 1)
                    {
                        int samplesPerSec = bb[42] & 0xFF;
                        // Little-endian 16-bit value: bytes 0x44,0xAC give 0xAC44 = 44100 Hz,
                        // which is the rate the mono 16-bit track is opened at.
                        int rtpAudioSampleRate = ((bb[45] & 0xFF) << 8) | (bb[44] & 0xFF);
                        try {
                            audioBufferSize = AudioTrack.getMinBufferSize(rtpAudioSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rtpAudioSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
                            // The player thread starts only after audioTrack is assigned. If
                            // building the track throws, no player is started.
                            startAudio();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            int packetSizeOld=0;
            while (isCancelled()==false&&stop==false) {
                // Four bytes are read at a time. A group that does not contain the marker is
                // dropped whole, and any type other than 1 is ignored without reading its body.
                n = bufferedInputStream.read(buffer,0,4);
                if(n<0) {
                    break;
                }
                str = new String(buffer, "UTF8");
                if(str!=null&&str.toLowerCase().contains("blue")) {
                    byte[] b = new byte[1];
                    n = bufferedInputStream.read(b,0,1);
                    int type = b[0] & 0xFF;
                    byte[] buffer4 = new byte[4];
                    if (type==1) {
                        n = bufferedInputStream.read(buffer4,0,4);
                        // Big-endian 32-bit length: bytes 00 00 02 00 give 512.
                        packetSize = ((buffer4[0] & 0xFF) << 24) | ((buffer4[1] & 0xFF) << 16) | ((buffer4[2] & 0xFF) << 8) | (buffer4[3] & 0xFF);
                        bos = new ByteArrayOutputStream();
                        int bytesRead = 0;
                        byte[] packetBuffer = new byte[packetSize];
                        int ctr = 0;

                        // Keeps reading until the whole payload is in bos; at end of stream it
                        // stops early with a short packet.
                        while(bos.size()<packetSize) {
                            ctr = bufferedInputStream.read(packetBuffer, bytesRead, packetSize-bytesRead);
                            if(ctr<0) {
                                break;
                            }
                            bos.write(packetBuffer, bytesRead, ctr);
                            bytesRead += ctr;
                        }


                        if(packetSize!=packetSizeOld) {
                            bitmapBufferAudio = ByteBuffer.allocateDirect(packetSize*2);
                        }
                        packetSizeOld=packetSize;
                        if(isCancelled()==false) {
                            // The decoded output is taken as twice the payload size, for example
                            // 512 payload bytes become 1024 PCM bytes.
                            CameraPreviewFragment.processFrameAudio(block, bos.toByteArray(), bos.size(), bitmapBufferAudio, (byte) 0,squelch);

                            music = new byte[packetSize*2];
                            // Copies from the buffer's current position; clear then resets
                            // position and limit for the next packet.
                            bitmapBufferAudio.get(music, 0, music.length); // copy buffer into the array
                            bitmapBufferAudio.clear();
                        }
                        bos.close();
                    }
                }
            }
            // 1000 / 60 is integer division, so this sleeps 16 ms before the stream is closed.
            Thread.sleep((int) Math.floor(1000 / 60));
            Log.d("V1","bis close");
            bufferedInputStream.close();
        } catch (SocketException e) {
            e.printStackTrace();
            connError=true;
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            connError=true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            connError=true;
        } catch (IOException e) {
            e.printStackTrace();
            connError=true;
        } catch (Exception e) {
            e.printStackTrace();
            connError=true;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            connError=true;
        }
        // false means the stream ended normally or was cancelled; true means an exception or error
        // ended it.
        return connError;
    }

    @Override
    protected void onPostExecute(Boolean connError) {
        // Runs for both results, so the player thread is asked to stop whenever the stream ends.
        stopAudio();
    }
    /**
     * Synchronized, and only creates a player when none exists, so at most one PlayAudio thread
     * runs at a time.
     */
    public synchronized void startAudio() {
        if(myAudio==null) {
            myAudio = new PlayAudio();
            myAudio.start();
        }
    }
    public synchronized void stopAudio() {
        if(myAudio!=null) {
            // Sets the flag that the player's loop checks at each pass; interrupt then wakes the
            // thread if it is blocked.
            myAudio.requestStop();
            if (myAudio!=null&&myAudio.isAlive()) {
                myAudio.interrupt();
            }
        }
    }

    class PlayAudio extends Thread {
        private volatile boolean stopRequested = false;
        @Override
        public void run() {
            this.setPriority(Thread.MAX_PRIORITY);
            try {
                while (stopRequested == false)
                {
                    try {
                        // Takes a copy of the pending packet and clears the slot, so each packet
                        // is written once.
                        if (audioTrack != null && music != null&&music.length>0) {
                            byte[] chunk = music.clone();

                            music=null;
                            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                audioTrack.play();
                            }

                            // Writes to a MODE_STREAM track block until there is room, which paces
                            // this loop to the playback rate.
                            audioTrack.write(chunk, 0, chunk.length);
                        }
                        else {

                            // When no packet is waiting, four zero bytes (two silent 16-bit
                            // samples) are written to keep the track fed.
                            byte[] musicBack = new byte[4];
                            Arrays.fill(musicBack, (byte) 0);
                            audioTrack.write(musicBack, 0, musicBack.length);
                        }
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (audioTrack != null) {
                // The track is released only after the loop has ended, so no write can reach a
                // released track.
                audioTrack.release();
            }
            // Clearing myAudio lets a later startAudio create a new player thread.
            myAudio =null;
        }

        public synchronized void requestStop() {
            stopRequested = true;
        }
    }
}
