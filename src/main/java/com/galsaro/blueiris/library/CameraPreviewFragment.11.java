package com.galsaro.blueiris.library;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import java.io.BufferedOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import javax.net.ssl.HttpsURLConnection;

public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener
{
	private Boolean alertTrigger = false;

	private TransmitAudio myTalk;
	private CameraThread CameraThread;
	byte[] talk_output;
	private boolean status = true;
	private boolean writeFlag = false;
	private Boolean isTalking = false;
	private Button talkButton;
	private PinchImageView imageView;
	private View thisView;

	private class CameraThread extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPostExecute(final Boolean stop)
		{
			if (stop != null) {
				stopCamera(stop);
			}
		}
	}

	class TransmitAudio extends Thread
	{
		private volatile boolean stop2 = false;
		private volatile String myURL;

		public TransmitAudio(String myURL2)
		{
			myURL = myURL2;
		}

		@Override
		public void run()
		{
			setPriority(Thread.MAX_PRIORITY);
			HttpURLConnection connection = null;

			try {

				URL url = new URL(myURL);

				if (url.getProtocol().toLowerCase().equals("https")) {
					BlueIris.trustAllHosts();
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					https.setHostnameVerifier(BlueIris.DO_NOT_VERIFY);
					connection = https;
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("User-Agent", "Blue Iris");

				// to make the connection as big as possible
				connection.setRequestProperty("Content-Length", String.valueOf(Integer.MAX_VALUE));
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(Integer.MAX_VALUE);

				BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());

				Checksum check2 = new Adler32();

				// send each pending audio buffer until a stop is requested
				while (!stop2) {

					if (talk_output != null && writeFlag) {

						if (BlueIris.DEBUG_TALK) {
							Log.d("V1", "talk_output  - " + talk_output.length);
						}

						byte[] output = talk_output.clone();
						talk_output = null;

						if (BlueIris.DEBUG_TALK) {
							check2.reset();
							check2.update(output, 0, output.length);
							Log.d("V1", "checksum = " + check2.getValue());
						}

						bos.write(output, 0, output.length);

						if (BlueIris.DEBUG_TALK) {
							Log.d("V1", "sent talk_output to " + url.toString());
						}
						writeFlag = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (isTalking) {
					isTalking = !isTalking;
					stopTalk();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							talkButton.setBackgroundResource(R.drawable.talk);
						}
					});
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			myTalk = null;
		}

		public synchronized void requestStop2()
		{
			stop2 = true;
		}
	}

	private static class MainHandler extends Handler
	{

		private final WeakReference<CameraPreviewFragment> mTarget;

		MainHandler(final CameraPreviewFragment target)
		{
			mTarget = new WeakReference<CameraPreviewFragment>(target);
		}

		@Override
		public void handleMessage(final Message msg)
		{

			CameraPreviewFragment target = mTarget.get();

			if (msg != null && target != null) {

				switch (msg.what) {
					case 0:
						if (target.imageView != null) {
							target.imageView.invalidate();
						}
						break;

					case 1:

						try {

							final Bundle status = msg.getData();
							final int bRec = status.getInt("bRec");
							final int bPause = status.getInt("bPause");
							final int bMotion = status.getInt("bMotion");
							final int bTriggered = status.getInt("bTriggered");
							final int bSignalLost = status.getInt("bSignalLost");
							final int bPushError = status.getInt("bPushError");
							final int bFlashError = status.getInt("bFlashError");
							final int bCheckFPS = status.getInt("bCheckFPS");

							if (bRec == 1) {
								((ImageView) target.thisView.findViewById(R.id.circle)).setImageResource(R.drawable.redcircle);
							} else {
								if (bPause != 0) {
									((ImageView) target.thisView.findViewById(R.id.circle)).setImageResource(R.drawable.yellowcircle);
								} else {
									((ImageView) target.thisView.findViewById(R.id.circle)).setImageBitmap(null);
								}
							}

							if (bMotion == 1) {
								((ImageView) target.thisView.findViewById(R.id.motion)).setImageResource(R.drawable.motion);
							} else {
								((ImageView) target.thisView.findViewById(R.id.motion)).setImageBitmap(null);
							}

							if (bTriggered == 1) {
								((ImageView) target.thisView.findViewById(R.id.alert)).setImageResource(R.drawable.alert);
								final MenuFragment viewer = (MenuFragment) ((BlueIrisActivity) target.getActivity()).getSupportFragmentManager().findFragmentById(R.id.menu_frame);
								if (viewer != null && !target.alertTrigger) {
									target.alertTrigger = true;
									viewer.loadAlertData();
								}
							} else {
								target.alertTrigger = false;
								((ImageView) target.thisView.findViewById(R.id.alert)).setImageBitmap(null);
							}

							if (bSignalLost == 1 || bPushError == 1 || bFlashError == 1 || bCheckFPS == 1) {
								((ImageView) target.thisView.findViewById(R.id.caution)).setImageResource(R.drawable.caution);
							} else {
								((ImageView) target.thisView.findViewById(R.id.caution)).setImageBitmap(null);
							}

							if (bPause != 0) {
							}

							break;

						} catch (OutOfMemoryError e) {
							Toast.makeText(target.getActivity(), "Unable to access network.  Please retry.", Toast.LENGTH_LONG).show();
							((BlueIrisActivity) target.getActivity()).onBackPressed();

						} catch (Exception e) {

						}

					default:

						break;
				}
			}
			super.handleMessage(msg);
		}
	}

}
