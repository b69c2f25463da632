package com.galsaro.blueiris.library;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;

/* Service class used to play streamed audio in the background */

public class BackgroundAudio extends Service {

	private String TAG = "BackgroundAudio"; 

	private IBinder myBinder = new MyBinder(); 
	private AudioTrack audioTrack;
	volatile byte[] music;
	int audioBufferSize;
	private PlayAudio myAudio;

	@Override
	public void onCreate() { 
		Log.d(TAG, "onCreate called"); 
	} 

	@Override
	public IBinder onBind(Intent intent) { 
		Log.d(TAG, "onBind done");
		return myBinder; 
	}

	@Override
	public boolean onUnbind(Intent intent) { 
		Log.d(TAG, "onUnbind done");
		stopAudio();
		if (audioTrack != null) {
			try {
				audioTrack.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returning false means onRebind is never called, so each later bind goes through onBind.
		return false; 
	} 

	public class MyBinder extends Binder { // a binder class as we need to return the instance of our service class to bind method, so that we can perform all the public methods of service
		BackgroundAudio getService() { // returns the bound service instance
			return BackgroundAudio.this; 
		} 
	}

	/**
	 * The sample rate comes from the caller, and the buffer is the minimum size for mono 16-bit.
	 * Only one playback thread runs at a time; later calls reuse it until stopAudio.
	 */
	public synchronized void startAudio(int samplesValue) { // creates the audio track and starts the playback thread
		audioBufferSize = AudioTrack.getMinBufferSize(samplesValue, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (audioTrack != null) {
			audioTrack.release();
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplesValue, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
		if (myAudio == null) {
			myAudio = new PlayAudio();
			myAudio.start();
		}
	}

	/**
	 * Setting the flag ends the loop after the current write. The interrupt is for a thread that
	 * is blocked.
	 */
	public synchronized void stopAudio() {
		if (myAudio != null) {
			myAudio.requestStop();
			if (myAudio != null && myAudio.isAlive()) {
				myAudio.interrupt();
			}
			myAudio = null;
		}
	}

	/**
	 * Only the latest chunk is kept. A chunk the thread has not taken yet is overwritten.
	 */
	public synchronized void sendAudio(byte[] thedata) {
		music = thedata;
	}

	/**
	 * Loops until requestStop, writing the queued chunk or else silence.
	 */
	class PlayAudio extends Thread {
		private volatile boolean stopRequested = false;

		public void run(){
			setPriority(Thread.MAX_PRIORITY); // set live thread priority to maximum
			try {
				while (!stopRequested) {
					try {
						if(audioTrack!=null && music != null && music.length > 0) {
							// The chunk is copied and then cleared so it is never written twice.
							byte[] output;
							synchronized (BackgroundAudio.this) {
								output = music.clone();
								music = null;
							}

							// play audio if it is not playing
							if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
							{
								audioTrack.play();
							}
							audioTrack.write(output, 0, output.length);
						}
						else {
							// send empty audio to fool Android into playing audio in a smaller buffer
							byte[] output2 = new byte[4];
							// 4 zero bytes are two silent 16-bit mono samples.
							Arrays.fill(output2, (byte) 0);
							audioTrack.write(output2, 0, output2.length);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clean up, unless a newer thread has taken its place
			synchronized (BackgroundAudio.this) {
				if (myAudio == this) {
					myAudio = null;
				}
			}
		}

		public synchronized void requestStop() {
			stopRequested = true;
		}
	}
}
