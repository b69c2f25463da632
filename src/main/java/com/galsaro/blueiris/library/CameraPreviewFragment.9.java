package com.galsaro.blueiris.library;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
	private Button talkButton;

	int defaultHz = 44100;
	private int sampleRate = defaultHz;
	public int block = 0;

	private ByteBuffer bufferTalk_toFFMPEG, bufferTalk_fromFFMPEG,
			bufferTalk_Leftovers;
	private CallJSON CallJSON;
	private CameraThread CameraThread;
	private TalkThread TalkThread;
	private BufferedInputStream bis;
	LinearLayout controlLayout;

	Boolean controlsVisible = true;
	Boolean seekbarVisible = false;
	Boolean hidTwoPane = false;
	LinearLayout seekbarLayout = null;
	Boolean isLive = false;
	private Boolean isTalking = false;
	private Boolean fromAlertList = false;
	private Button irButton;
	private int irMode;
	private int brightness;
	private int contrast;
	private int powerMode;
	private int presetNum;
	ArrayList<String> presets = new ArrayList<String>();
	Boolean twoFinger = false;
	
	int downDirection = -1;
	private boolean writeFlag = false;

	private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {
		private boolean isUp = false;

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			Boolean waitFlag = false;
			try {
				// If the session cannot be attached, the error is logged and the request is still
				// sent.
				params[0].put("session",
						application.getCurrentSession());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The "wait" and "isUp" keys are local flags and are removed so the request carries
			// only server fields.
			if (params[0].has("wait")) {
				waitFlag = true;
				params[0].remove("wait");
			}
			if (params[0].has("isUp")) {
				isUp = true;
				params[0].remove("isUp");
			}
			JSONObject jObject3 = application
					.connectJSON(params[0]);
			try {
				if (waitFlag) {
					// Put back on the response so onPostExecute can tell a waited request from a
					// status reply.
					jObject3.put("wait", true);
				}
			} catch (Exception e) {
			}
			return jObject3;
		}

		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					// Any non-null response to an isUp request resets downDirection to -1.
					if (isUp) {
						downDirection = -1;
					}
					// A waited request refreshes the alert list and the clips calendar, then
					// leaves: single pane goes back, two pane replaces the right pane with a new
					// preview flagged loadTwoPaneAlert.
					if (result.has("wait")) {
						try {
							AlertListFragment alert_list = (AlertListFragment) getActivity()
									.getSupportFragmentManager()
									.findFragmentByTag("alert_list");
							if (alert_list != null) {
								alert_list.setUpData(false);
							}
							CameraClipsCalendarFragment camera_clips = (CameraClipsCalendarFragment) getActivity()
									.getSupportFragmentManager()
									.findFragmentByTag("camera_clips");
							if (camera_clips != null && camera_clips.isAdded()) {
								camera_clips.doYoThang();
							}
						} catch (Exception e) {
							// just in case those are removed
						}
						if (!((BlueIrisActivity) getActivity()).isTwoPane())
							((BlueIrisActivity) getActivity()).onBackPressed();
						else {
							Bundle args = new Bundle();

							final CameraPreviewFragment newContent_Right = new CameraPreviewFragment();

							args.putBoolean("loadTwoPaneAlert", true);
							newContent_Right.setArguments(args);
							final String tag_Right = "camera_preview_right";
							switchFragment_Right(newContent_Right, tag_Right);
						}
					} else if (isLive) {
						if (result.has("data")) {
							try {
								JSONObject jObjectX = result
										.getJSONObject("data");

								if (jObjectX.has("talksamplerate")) {
									sampleRate = jObjectX
											.getInt("talksamplerate");
									if (BlueIris.DEBUG_TALK)Log.d("V1", "talksamplerate = "
											+ sampleRate);
									// Server rates below 8000, including 0, are replaced with
									// 22050.
									if (sampleRate < 8000)
										sampleRate = 22050;
								}
								if (jObjectX.has("irmode")) {
									irMode = jObjectX.getInt("irmode");
									// 1 is on, 2 is auto, and any other value shows off.
									if (irMode == 1)
										irButton.setBackgroundResource(R.drawable.iron);
									else if (irMode == 2)
										irButton.setBackgroundResource(R.drawable.irauto);
									else
										irButton.setBackgroundResource(R.drawable.iroff);
								}
								if (jObjectX.has("contrast")) {
									contrast = jObjectX.getInt("contrast");
								}
								if (jObjectX.has("presetnum")) {
									presetNum = jObjectX.getInt("presetnum");
								}
								if (jObjectX.has("powermode")) {
									powerMode = jObjectX.getInt("powermode");
								}
								if (jObjectX.has("brightness")) {
									brightness = jObjectX.getInt("brightness");
								}
								if (jObjectX.has("presets")) {
									// The list is cleared first, so a parse failure leaves it
									// empty or partly filled.
									presets.clear();

									
									try {
										JSONArray clipList2 =  new JSONArray(
												jObjectX.getString("presets"));
										for (int i = 0; i < clipList2.length(); i++) {
											presets.add(clipList2.getString(i));
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception ex) {// fragment is not present
				}
			}
		}
	}

	byte[] talk_output;

	AudioRecord recorder;

	byte[] myBuffer;

	private class CameraThread extends AsyncTask<String, Void, Boolean> {

		int frametime;
		private Boolean restartMe = false;

		public void setRestartMe(Boolean value) {
			this.restartMe = value;
		}

		protected void onCancelled() {
			super.onCancelled();
			// Only a cancel flagged by setRestartMe(true) goes on to stopCamera2.
			if (restartMe) {
				stopCamera2(restartMe, true);
			}
		}

		public void killBIS() {
			try {
				if (bis != null)
					bis.close();
			} catch (Exception d) {
			}
		}

	}

	private class TalkThread extends AsyncTask<String, Void, Boolean> {

		private BufferedOutputStream bos;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean stop = false;
			Boolean restartFlag = true;
			try {
				recorder.startRecording();
				// A rate other than 44100 takes the resampling path; exactly 44100 is encoded
				// straight from the read buffer.
				if (sampleRate != defaultHz) {
					if (BlueIris.DEBUG_TALK)Log.d("V1", "init ffmpeg talk");
					if (BlueIris.DEBUG_TALK)Log.d("V1", "sampleRate=" + sampleRate);
				} else {
					if (BlueIris.DEBUG_TALK)Log.d("V1", "not using ffmpeg");
				}
				myBuffer = new byte[1024];
				int bufferRead1 = 0;
				int leftoverBytes = 0;
				// Allocated once per run, with a size in bytes equal to sampleRate, and reused for
				// every frame.
				bufferTalk_fromFFMPEG = ByteBuffer.allocateDirect(sampleRate);
				while (!isCancelled() && !stop) {
					bufferRead1 = recorder.read(myBuffer, 0, 1024);
					if (bufferRead1 > 0) {
						if (sampleRate != defaultHz) {
							if (BlueIris.DEBUG_TALK)Log.d("V1", "start of loop - using ffmpeg");
							String verToCheck = System
									.getProperty("java.vm.version");
							verToCheck.compareTo("2.0.0");

							// room for the bytes left over from the previous frame plus the new read
							bufferTalk_toFFMPEG = ByteBuffer
									.allocate(leftoverBytes + 1024);
							if (BlueIris.DEBUG_TALK)Log.d("V1",
									"(oneMeg + leftoverBytes) - "
											+ (leftoverBytes + 1024));

							// With nothing left over, only the new read goes in; otherwise the
							// leftovers go first to keep sample order.
							if (leftoverBytes == 0) {
								if (BlueIris.DEBUG_TALK)Log.d("V1",
										"bufferTalk_toFFMPEG.length = "
												+ bufferTalk_toFFMPEG.array().length);
								if (BlueIris.DEBUG_TALK)Log.d("V1", "myBuffer.length = "
										+ myBuffer.length);
								if (bufferTalk_toFFMPEG != null && myBuffer != null)
									bufferTalk_toFFMPEG.put(myBuffer);
							} else {
								if (BlueIris.DEBUG_TALK)Log.d("V1",
										"bufferTalk_toFFMPEG.length = "
												+ bufferTalk_toFFMPEG.array().length);
								if (BlueIris.DEBUG_TALK)Log.d("V1", "myBuffer.length = "
										+ myBuffer.length);
								if (bufferTalk_toFFMPEG != null
										&& bufferTalk_Leftovers != null
										&& myBuffer != null) {
									bufferTalk_toFFMPEG
											.put(bufferTalk_Leftovers.array());
									bufferTalk_toFFMPEG.put(myBuffer);
								}
								bufferTalk_Leftovers = null;
							}
							if (!isCancelled()) {
								try {
									// While block is 0 no frame is resampled or encoded.
									if (block != 0) {

										// resample the input; returns samples consumed and samples output
										int[] vals = processFrameTalk(
												block,
												bufferTalk_toFFMPEG.array(),
												sampleRate,
												bufferTalk_fromFFMPEG,
												bufferTalk_toFFMPEG.array().length);

										int processedSamples = vals[0];
										int sizeInSamples = vals[1];

										// Each sample counts as two bytes in both the input and
										// the output buffer.
										int bytesConsumed = 2 * processedSamples;
										int bytesOutputed = (2 * sizeInSamples);

										if (BlueIris.DEBUG_TALK)Log.d("V1", processedSamples
												+ " --> " + sizeInSamples);
										if (BlueIris.DEBUG_TALK)Log.d("V1", "bytesConsumed="
												+ bytesConsumed);
										// The resampler input held leftoverBytes + 1024 bytes and
										// consumed 2 bytes per sample, so the unconsumed tail
										// carries into the next frame; 100 leftover bytes and 500
										// consumed samples leave 1124 - 1000 = 124.
										leftoverBytes = (leftoverBytes + 1024)
												- bytesConsumed;
										if (BlueIris.DEBUG_TALK)Log.d("V1", "leftoverBytes="
												+ leftoverBytes);
										bufferTalk_Leftovers = ByteBuffer
												.allocate(leftoverBytes);
										// Copies the tail starting at bytesConsumed, so the next
										// frame begins exactly where the resampler stopped.
										bufferTalk_Leftovers
												.put(bufferTalk_toFFMPEG
														.array(), bytesConsumed,
														leftoverBytes);
										byte[] buffer_sampled = new byte[(bytesOutputed)];
										// The mu-law stream gives one byte per two input bytes, so
										// 2048 resampled bytes become 1024 bytes of talk output.
										talk_output = new byte[buffer_sampled.length / 2];

										bufferTalk_fromFFMPEG.get(buffer_sampled);
										if (BlueIris.DEBUG_TALK)Log.d("V1", "buffer_sampled  - "
												+ buffer_sampled.length);
										// Resets the position so the next frame's output is read
										// again from the start of the buffer.
										bufferTalk_fromFFMPEG.clear();
										bufferTalk_toFFMPEG.clear();
										bufferTalk_toFFMPEG = null;

										InputStream is = new ByteArrayInputStream(
												buffer_sampled); // the
																	// encoder
																	// makes it
																	// 8-bit
																	// mulaw

										UlawEncoderInputStream ulawIS = new UlawEncoderInputStream(
												is, defaultHz);

										ulawIS.read(talk_output);
										ulawIS.close();
										writeFlag = true;
										if (BlueIris.DEBUG_TALK)Log.d("V1", "end of loop - using ffmpeg");
									} // if block!=0
								} catch (Exception e) {
									e.printStackTrace();
								} catch (Error er) {
									er.printStackTrace();
								}
							}
						} else {
							if (BlueIris.DEBUG_TALK)Log.d("V1","start of loop - not using ffmpeg");
							if (!isCancelled()) {
								// Half of the bytes read, because encoding turns every two input
								// bytes into one byte; only that many bytes of myBuffer are
								// encoded.
								talk_output = new byte[bufferRead1 / 2];
								try {

									InputStream is = new ByteArrayInputStream(
											myBuffer); // the encoder makes it
														// 8-bit mulaw

									UlawEncoderInputStream ulawIS = new UlawEncoderInputStream(
											is, defaultHz);

									ulawIS.read(talk_output);
									ulawIS.close();
									writeFlag = true;
									if (BlueIris.DEBUG_TALK)Log.d("V1", "end of loop - not using ffmpeg");
								} catch (Exception e) {
								}
								writeFlag = true;
							}
						}
					}

				}
				myBuffer = null;
			} catch (Exception io) {
				io.printStackTrace();
			} catch (OutOfMemoryError out) {
				out.printStackTrace();
			} finally {
				// The recorder is stopped however the loop ends; errors from stop are ignored.
				if (recorder != null) {
					try {
						recorder.stop();
					} catch (Exception e) {
					}
				}
			}
			TalkThread = null;
			return restartFlag;
		}

		protected void onPostExecute(Boolean restartFlag) {
			// If still flagged as talking when the thread ends, the flag and the button are reset.
			if (isTalking) {
				isTalking = !isTalking;
				stopTalk();
				talkButton.setBackgroundResource(R.drawable.talk);
			}
		}
	}
	private PinchImageView imageView;
	
	final private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 1000;
		

		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap toggles the seekbar only when unzoomed, not live and with the controls
			// hidden.
			if (imageView.saveScale == 1f && !isLive) {
				if (!controlsVisible) {
					if (seekbarVisible) {
						seekbarVisible = false;
						seekbarLayout.setVisibility(View.GONE);
					} else {
						seekbarVisible = true;
						seekbarLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// While zoomed, a double tap only resets the scale; the pane and controls toggle only
			// at scale 1.
			if (imageView.saveScale != 1f) {
				imageView.saveScale = 1f;

				imageView.matrix.postScale(imageView.saveScale,
						imageView.saveScale, imageView.viewWidth / 2,
						imageView.viewHeight / 2);
				imageView.requestLayout();
			} else {
				if (((BlueIrisActivity) getActivity())
						.isTwoPane()) {
					if (((BlueIrisActivity) getActivity())
							.isTwoPaneContentVisible()) {
						((BlueIrisActivity) getActivity())
								.toggleTwoPane();
						// Remembers that this fragment hid the pane, so a later double tap reopens
						// it only in that case.
						hidTwoPane = true;
					} else if (hidTwoPane) {
						((BlueIrisActivity) getActivity())
								.toggleTwoPane();
						hidTwoPane = false;
					}
				}
				if (controlsVisible) {
					if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
						((BlueIrisActivity) getActivity())
								.getSupportActionBar().hide();
					}
					controlsVisible = false;
					seekbarVisible = false;
					controlLayout.setVisibility(View.GONE);
					if (!isLive)
						seekbarLayout.setVisibility(View.GONE);
				} else {
					if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
						((BlueIrisActivity) getActivity())
								.getSupportActionBar().show();
					}

					controlsVisible = true;
					// The seekbar always starts hidden after a toggle.
					seekbarVisible = false;
					controlLayout.setVisibility(View.VISIBLE);
					if (!isLive)
						seekbarLayout.setVisibility(View.VISIBLE);
				}
			}
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;

			try {

				// Flings are ignored while zoomed so panning the image does not count as a swipe.
				if (imageView.saveScale == 1f) {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// The larger axis decides the direction, and a swipe needs both 100 px of
					// travel and 1000 px/s.
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD
								&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								if (fromAlertList) {
									onSwipeRight(true);
								} else {
									onSwipeRight(false);
								}
							} else {
								if (fromAlertList) {
									onSwipeLeft(true);
								} else {
									onSwipeLeft(false);
								}
							}
						}
					} else {
						if (Math.abs(diffY) > SWIPE_THRESHOLD
								&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffY > 0) {
								// Downward swipes are ignored during a two-finger gesture.
								if (!twoFinger) {
									onSwipeBottom();
								}
							} else {
								// With no alerts to move to, an upward swipe reloads data instead.
								if(application.getAllAlerts().length() > 0 ){
									onSwipeTop();
								}else{
									loadData();
								}
							}
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return result;
		}
	}
}
