package com.galsaro.blueiris.library;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.bytedeco.javacv.Frame;

public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
	public byte[] buffer;
	private BufferedInputStream bis;
	private ByteBuffer bitmapBuffer, bitmapBufferAudio;
	private PinchImageView imageView;
	private Bitmap bitmapImage;
	private volatile FFmpegFrameRecorder2 ffmpegrecorder;
	private CameraThread CameraThread;
	private boolean status = true;
	private Canvas myCanvas;
	private View thisView;
	private TextView timeCode;
	private String myCamera;
	private org.bytedeco.javacpp.opencv_core.IplImage yuvIplimage = null;
	Frame yuvIplimage2 = null;
	long startTime = 0;
	boolean recording = false;
	int defaultHz = 44100;
	public int block = 0;
	private int sampleRate = defaultHz;
	private Button talkButton, playButton, audioButton, stripButton;
	AudioRecord recorder;
	int channelsValue;
	private int samplesValue;
	BackgroundAudio backgroundAudio;
	byte[] music;
	private int packetSize;
	private Boolean restartTalk = false;
	private Boolean updateAlertNumber = false;
	String theIP;
	long utctime;
	private final Handler mHandler = new MainHandler(this);
	private URLConnection ucon = null;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	int httpLength = 0;
	int audioFlag = DEFAULT_AUDIO_SETTING;
	private int myPosition = 0;
	private SeekBar mySeekbar = null;
	Boolean isLive = false;
	private Boolean isTalking = false;
	private Boolean forceMovie = false;
	private Boolean isMulti = false;
	int marker = 0;
	int squelch = 0;

	// Streams camera frames and audio from the server, decodes them natively and
	// returns whether the stream should be restarted.
	private class CameraThread extends AsyncTask<String, Void, Boolean> {
		int frametime;
		@Override
		protected Boolean doInBackground(String... URL) {
			Boolean stop = false;
			ByteArrayOutputStream oStream;
			Scanner s = null;
			Boolean restartFlag = false;
			startTime = System.currentTimeMillis();
			int maxFrameSize = 0, timeBase = 0, lastPacketSize = 0;
			long dateStart = startTime, dateNow = startTime;
			samplesValue = channelsValue = 0;
			try {
				URL url = new URL(URL[0]);
				Log.d("V1", "camera playback url=" + url.toString());
				if (url.getProtocol().toLowerCase().equals("https")) {
					BlueIris.trustAllHosts();
					HttpsURLConnection https = (HttpsURLConnection) url
							.openConnection();
					https.setHostnameVerifier(BlueIris.DO_NOT_VERIFY);
					ucon = https;
				} else {
					ucon = (HttpURLConnection) url.openConnection();
				}
				Boolean isJPEG = false;
				String headerGet = ucon.getHeaderField("Content-Type");
				if (headerGet != null && headerGet.toLowerCase().contains("image/jpeg")) {
					isJPEG = true;
				}
				if (isJPEG || URL[1].equals("true")) {
					if (BlueIris.DEBUG_NOCAM)
						Log.d("V1", "in isJPEG block");
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inPurgeable = true;
						String pos = ucon.getHeaderField("X-SliderPos");
						String UTC = ucon.getHeaderField("X-UTC");
						if (pos != null)
							myPosition = Integer.parseInt(pos);
						if (UTC != null){
							if (UTC.length() > 0)
								utctime = Long.parseLong(UTC);
							else
								utctime = 0;
							getActivity().runOnUiThread(
									new Runnable() {
										public void run() {
											try {
												if (utctime == 0) {
													if (timeCode != null)
														timeCode.setVisibility(View.GONE);
												} else {
													timeCode.setVisibility(View.VISIBLE);
													if (!DateFormat.is24HourFormat(getActivity())) {
														timeCode.setText(application.getDate(utctime,"MM/dd/yyyy hh:mm:ss.SSS aaa z"));
													} else {
														timeCode.setText(application.getDate(utctime,"MM/dd/yyyy HH:mm:ss.SSS z"));
													}
												}
											} catch (Exception e) {
											}
										}
									}
							);
						}
						final Bitmap bitmap1 = BitmapFactory.decodeStream(ucon.getInputStream(), null, options);
						getActivity().runOnUiThread(
								new Runnable() {
									public void run() {
										imageView.setImageBitmap(bitmap1);
										if (imageView.getVisibility() == View.GONE) {
											if (thisView != null) {
												LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
												TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
												if (mText != null) {
													mText.setVisibility(View.GONE);
													if (timeCode!=null)
														timeCode.setVisibility(View.VISIBLE);
												}
												if (mProgress != null)
													mProgress.setVisibility(View.GONE);
												if (imageView != null)
													imageView.setVisibility(View.VISIBLE);
											}
										} else {
											if (BlueIris.DEBUG_NOCAM)
												Log.d("V1", "imageView.getVisiblity is not equal to gone");
										}
									}
								}
						);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!isLive) {
						getActivity()
								.runOnUiThread(
										new Runnable() {
											public void run() {
												mySeekbar
														.setProgress(myPosition + (marker * 100));
											}
										}
								);
						marker = 0;
					}
				} else {
					if (BlueIris.DEBUG_NOCAM)
						Log.d("V1", "not JPEG");
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(10000);
					InputStream is = ucon.getInputStream();
					bis = new BufferedInputStream(is, 8192);
					byte[] headerNew = new byte[4];
					bis.read(headerNew, 0, 4);
					String header = new String( headerNew, "UTF8" );
					if (header != null && header.toLowerCase().contains("http")) {
						if (httpLength == 0) {
							s = new Scanner(bis);
							String theHeaders = s.useDelimiter("\\r\\n\\r\\n").next();
							bis.read(headerNew, 0, 4);
							header = new String( headerNew, "UTF8" );
							httpLength = theHeaders.length() + 4;
						} else {
							bis.skip(httpLength);
							bis.read(headerNew, 0, 4);
							header = new String( headerNew, "UTF8" );
						}
					}
					if (BlueIris.DEBUG_NOCAM)
						Log.d("V1", "header = " + header);
					if (header != null && header.toLowerCase().contains("blue")) {
						byte[] streams = new byte[1];
						byte[] bytes = new byte[58];
						bis.read(streams, 0, 1);
						int streamsCount = streams[0] & 0xFF;
						if (BlueIris.DEBUG)
							Log.d("V1", "streams=" + streamsCount);
						bis.read(streams, 0, 1);
						int sizeBytes = streams[0] & 0xFF;
						if (BlueIris.DEBUG)
							Log.d("V1", "size=" + sizeBytes);
						bis.read(bytes, 0, sizeBytes);
						int width = ((bytes[5] & 0xFF) << 8) | (bytes[4] & 0xFF);
						if (BlueIris.DEBUG)
							Log.d("V1", "width=" + width);
						int height = ((bytes[9] & 0xFF) << 8)| (bytes[8] & 0xFF);
						if (BlueIris.DEBUG)
							Log.d("V1", "height=" + height);
						Boolean initFail = false;
						try{
							int bufferSize = AudioRecord.getMinBufferSize(defaultHz,
									channelConfig, audioFormat);
							recorder = new AudioRecord(
									MediaRecorder.AudioSource.MIC, defaultHz,
									channelConfig, audioFormat, bufferSize);
							bitmapImage = Bitmap.createBitmap(width, height,
									Bitmap.Config.ARGB_8888);
							bitmapBuffer = ByteBuffer
									.allocateDirect(width * height * 4);
							if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB
									|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1
									|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
								myCanvas = new Canvas(bitmapImage);
								myCanvas.drawBitmap(bitmapImage, 0f, 0f, null);
							}
							getActivity().runOnUiThread(
									new Runnable() {
										public void run() {
											if (application.getCastingFlag()) {
												if (!isLive
														|| !application
														.getStreamingFlag()
														|| !application
														.getStreamingURL()
														.equals(ucon
																.getURL()
																.toExternalForm())) {
													application.castImage(ucon
															.getURL()
															.toExternalForm(),
																frametime, myPosition
															+ (marker * 100));
												}
												if (imageView != null) {
													LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
													TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
													if (mText != null) {
														mText.setVisibility(View.GONE);
														if (timeCode!=null)
															timeCode.setVisibility(View.VISIBLE);
													}
													if (mProgress != null)
														mProgress.setVisibility(View.GONE);
													imageView.setImageResource(R.drawable.chromecast_background);
													if (imageView.getVisibility() == View.GONE)
														imageView.setVisibility(View.VISIBLE);
												}
											} else {
												if (BlueIris.DEBUG)
													Log.d("V1","in not casting block");
												showImage();
											}
										}
									}
							);
						} catch (UnsatisfiedLinkError e) {
							e.printStackTrace();
							Toast.makeText((BlueIrisActivity) getActivity(),getString(R.string.intjni), Toast.LENGTH_LONG).show();
							((BlueIrisActivity) getActivity()).onBackPressed();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							initFail = true;
						} catch (Exception e) {
							e.printStackTrace();
							initFail = true;
						}
						if (BlueIris.DEBUG_NOCAM)
							Log.d("V1", "initFail = " + initFail);
						if (!initFail && streamsCount > 1) {
							channelsValue = bytes[42] & 0xFF;
							samplesValue = ((bytes[45] & 0xFF) << 8)| (bytes[44] & 0xFF);
							try{
								startAudio();
								if (getActivity() != null){
									getActivity().runOnUiThread(
											new Runnable() {
												public void run() {
													audioButton.setEnabled(true);
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
														audioButton.setAlpha((float)1);
													if (audioFlag == 1)
														audioButton.setBackgroundResource(R.drawable.sound);
													else
														audioButton.setBackgroundResource(R.drawable.nosound);
												}
											});
								}
							} catch (Exception exc){
								exc.printStackTrace();
							}
						}
						block = initJNI(width, height, channelsValue,
								samplesValue);
						if (isLive && !isMulti){
							initJNITalk(block, sampleRate);
							if (getActivity() != null){
								getActivity().runOnUiThread(
										new Runnable() {
											public void run() {
												if (talkButton != null) {
													talkButton.setEnabled(true);
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
														talkButton.setAlpha((float)1);
												}
											}
										});
							}
						}
						if (restartTalk){
							try{
								startTalk(application.getHTTPProtocol() + application.getCurrentIP() + "/talk?camera=" + URLEncoder.encode(myCamera,"UTF-8") + "&session=" + application.getCurrentSession());
								restartTalk = false;
							} catch (Exception e){
							
							}
						}

					}
					if (BlueIris.DEBUG_NOCAM)
						Log.d("V1", "finished with first time");
					while (!this.isCancelled() && stop == false) {
						if (application.getCurrentIP().equals(theIP)) {
							int thereBytes = bis.read(headerNew, 0, 4);
							if (thereBytes >= 4) {
								String headBytes = new String( headerNew, "UTF8" );
								if (BlueIris.DEBUG_NOCAM)
									Log.d("V1", headBytes);
								if (headBytes != null
										&& headBytes.toLowerCase().contains("blue")) {
									byte[] statusBytes = new byte[1];
									byte[] statusSliderBytes = new byte[2];
									byte[] timeBytes = new byte[4];
									bis.read(statusBytes, 0, 1);
									int statusCount = statusBytes[0] & 0xFF;
									if (BlueIris.DEBUG)
										Log.d("V1", "status=" + statusCount);

									if (statusCount == 0) {
										bis.read(statusSliderBytes, 0, 2);
										final int myStatusPosition = ((statusSliderBytes[0] & 0xFF) << 8)
												| (statusSliderBytes[1] & 0xFF);
										if (!isLive) {
											getActivity().runOnUiThread(
													new Runnable() {
														public void run() {
															mySeekbar
																	.setProgress(myStatusPosition);
														}
													}
											);
										}
										bis.read(timeBytes, 0, 4);
										if (!isLive){
											byte[] utcBytes = new byte[8];
											bis.read(utcBytes, 0, 8);
											utctime = getLong(utcBytes);
											if (BlueIris.DEBUG)
												Log.d("V1", "utctime=" + utctime);
											if (getActivity() != null) {
												getActivity().runOnUiThread(
														new Runnable() {
															public void run() {
																try {
																	if (utctime == 0) {
																		if (timeCode != null)
																			timeCode.setVisibility(View.GONE);
																	} else {
																		timeCode.setVisibility(View.VISIBLE);
																		if (!DateFormat
																				.is24HourFormat(getActivity())) {
																			timeCode.setText(application.getDate(utctime,
																					"MM/dd/yyyy hh:mm:ss.SSS aaa z"));
																		} else {
																			timeCode.setText(application.getDate(utctime,
																					"MM/dd/yyyy HH:mm:ss.SSS z"));
																		}
																	}
																} catch (Exception e) {
																}
															}
														}
												);
											}
										}
										if (updateAlertNumber)
											findAlertNumber(Math.round(utctime/1000));
										byte[] sizeBytes = new byte[4];
										bis.read(sizeBytes, 0, 4);
										int length = ((sizeBytes[0] & 0xFF) << 24)
												| ((sizeBytes[1] & 0xFF) << 16)
												| ((sizeBytes[2] & 0xFF) << 8)
												| (sizeBytes[3] & 0xFF);
										frametime = ((timeBytes[0] & 0xFF) << 24)
												| ((timeBytes[1] & 0xFF) << 16)
												| ((timeBytes[2] & 0xFF) << 8)
												| (timeBytes[3] & 0xFF);
										dateNow = System.currentTimeMillis();
										if (timeBase == 0) {
											timeBase = frametime;
											dateStart = dateNow;
										} else {
											int timeInterval = frametime - timeBase;
											int timeRequest = (int) (dateNow - dateStart);
											if (timeRequest < timeInterval) {
												Thread.sleep((int) Math
														.floor(timeInterval
																- timeRequest));
												timeBase = frametime;
											}
										}
										if (BlueIris.DEBUG)
											Log.d("V1", "length of video frame="
													+ length);
										oStream = new ByteArrayOutputStream();
										int offsetMe_Last = 0, offsetMe_Next = 0, offsetMe = 0;
										Boolean skip = false;
										if (maxFrameSize < length) {
											maxFrameSize = length;
										}
										byte[] frameByte = new byte[length];
										offsetMe_Last = 0;
										offsetMe_Next = length;
										while (oStream.size() < length) {
											offsetMe = bis.read(frameByte, offsetMe_Last, offsetMe_Next - offsetMe_Last);
											if (offsetMe < 0)
												break;
											oStream.write(frameByte, offsetMe_Last, offsetMe);
											offsetMe_Last += offsetMe;
										}
										if (!skip && !this.isCancelled()) {
											if (BlueIris.DEBUG)
												Log.d("V1", "before process");
											if (bitmapBuffer != null) {
												try {
													if (!skip && !this.isCancelled()) {
														processFrame(block,oStream.toByteArray(),oStream.size(),bitmapBuffer.asIntBuffer(),(byte) 0);
													}
												} catch (Error e) {
													e.printStackTrace();
												}
											}
											if (BlueIris.DEBUG)
												Log.d("V1", "after process");
											if (bitmapBuffer != null && bitmapImage != null && !bitmapImage.isRecycled()) {
												if (BlueIris.DEBUG)
													Log.d("V1", "start copy buffer");
												bitmapImage.copyPixelsFromBuffer(bitmapBuffer);
												if (ucon != null && application.getCastingFlag()
														&& ((BlueIrisActivity) getActivity()).mCastManager != null
														&& ((BlueIrisActivity) getActivity()).mCastManager.isConnected()) {
													getActivity().runOnUiThread(
															new Runnable() {
																public void run() {
																	if (!isLive
																			|| !application
																			.getStreamingFlag()
																			|| (ucon != null && !application
																			.getStreamingURL()
																			.equals(ucon
																					.getURL()
																					.toExternalForm()))) {
																		application.castImage(
																				ucon.getURL().toExternalForm(),
																					frametime, myPosition
																				+ (marker * 100));
																	}

																	try {
																		if (imageView != null) {
																			LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
																			TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
																			if (mText != null) {
																				mText.setVisibility(View.GONE);
																				if (timeCode!=null)
																					timeCode.setVisibility(View.VISIBLE);
																			}
																			if (mProgress != null)
																				mProgress.setVisibility(View.GONE);
																			imageView.setImageResource(R.drawable.chromecast_background);
																			if (imageView.getVisibility() == View.GONE)
																				imageView.setVisibility(View.VISIBLE);
																		}
																	} catch (Exception e) {

																	}
																}
															}
													);
												} else {
													application.setCastingFlag(false);
													if (bitmapImage == null){
														if (BlueIris.DEBUG)
															Log.d("V1","bitmapImage is null");
													}
													getActivity().runOnUiThread(
															new Runnable() {
																public void run() {
																	if (BlueIris.DEBUG)
																		Log.d("V1", "trying to set bitmap");
																	imageView.setImageBitmap(bitmapImage);
																	imageView.mode = 1;
																}
															}
													);
													if (recording
															&& yuvIplimage != null) {
														try {
															long t = 1000 * (System.currentTimeMillis() - startTime);
															if (t > ffmpegrecorder
																	.getTimestamp()) {
																ffmpegrecorder.setTimestamp(t);
															}
															if (recording == true) {
																ByteBuffer buffer = ByteBuffer.allocate(bitmapImage.getByteCount());
																bitmapImage.copyPixelsToBuffer(buffer);
																byte[] array = buffer
																		.array();
																((ByteBuffer) yuvIplimage2.image[0]
																		.position(0))
																		.put(array);
																ffmpegrecorder
																		.record(yuvIplimage2);
															}
														} catch (Exception e) {
															Log.v("V1", String.valueOf(e.getMessage()));
															e.printStackTrace();
														}
													}

													if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB
															|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1
															|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
														myCanvas.drawBitmap(bitmapImage, 0f, 0f, null);
													}
													Message m = new Message();
													m.what = 0;
													mHandler.sendMessage(m);
												}
												bitmapBuffer.clear();
											}
											if (marker != 0) {
												restartFlag = false;
											}

										} else {
											Log.d("V1", "not making a frame");
										}
										if (URL[1].equals("true")) {
											stop = true;
											restartFlag = false;
										}
										oStream.close();
										application.dateServerResponse = System.currentTimeMillis();
									} else if (statusCount == 1) {
										bis.read(timeBytes, 0, 4);
										packetSize = ((timeBytes[0] & 0xFF) << 24)
												| ((timeBytes[1] & 0xFF) << 16)
												| ((timeBytes[2] & 0xFF) << 8)
												| (timeBytes[3] & 0xFF);
										oStream = new ByteArrayOutputStream();
										int offsetMeLast = 0, offsetMeNext = 0, offsetMe = 0;
										offsetMeNext = packetSize;
										byte[] frameByteAudio = new byte[packetSize];
										offsetMeLast = 0;
										while (oStream.size() < packetSize) {
											offsetMe = bis.read(frameByteAudio,
													offsetMeLast, offsetMeNext
															- offsetMeLast);
											if (offsetMe < 0)
												break;
											oStream.write(frameByteAudio,
													offsetMeLast, offsetMe);
											offsetMeLast += offsetMe;
										}
										if (packetSize != lastPacketSize) {
											bitmapBufferAudio = ByteBuffer
													.allocateDirect(packetSize * 2);
										}
										lastPacketSize = packetSize;
										if (!this.isCancelled()) {
											try {
												processFrameAudio(
														block,
														oStream.toByteArray(),
														oStream.size(),
														bitmapBufferAudio,
														(byte) 0,
														squelch
														);
											} catch (Error e) {
												e.printStackTrace();
											}
											if (bitmapBufferAudio != null) {
												music = new byte[packetSize * 2];
												bitmapBufferAudio.get(music, 0,music.length);
												backgroundAudio.sendAudio(music);
												bitmapBufferAudio.clear();
											}
										}
										oStream.close();
										application.dateServerResponse = System.currentTimeMillis();
									} else if (statusCount == 2) {
										byte[] statii = new byte[23];
										bis.read(statii, 0, 23);
										Bundle b = new Bundle();
										b.putInt("bRec", statii[1]);
										b.putInt("bMotion", statii[2]);
										b.putInt("bCheckFPS", statii[3]);
										b.putInt("bTriggered", statii[4]);
										b.putInt("bSignalLost", statii[5]);
										b.putInt("bPushError", statii[6]);
										b.putInt("bFlashError", statii[7]);
										Boolean vOut = (statii[8] != 0);
										if (vOut != forceMovie.booleanValue()) {
											forceMovie = vOut;
											if (forceMovie)
												stripButton.setBackgroundResource(R.drawable.strip1);
											else
												stripButton.setBackgroundResource(R.drawable.strip);
										}
										b.putInt("bPause", statii[20]);

										Message m = new Message();
										m.what = 1;
										m.setData(b);
										mHandler.sendMessage(m);
										application.dateServerResponse = System.currentTimeMillis();
									} else {
										stop = true;
										restartFlag = false;
										myPosition = 0;
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												playButton.setBackgroundResource(R.drawable.play2);
											}
										});
									}
								} else {
									if (isTalking == true) {
										restartTalk = true;
									}
								}
							} else {
								if (BlueIris.DEBUG_NOCAM)
									Log.d("V1", "not enough header");
								if (isTalking == true) {
									restartTalk = true;
								}
								restartFlag = true;
								break;
							}
						} else {
							if (BlueIris.DEBUG_NOCAM) {
								Log.d("V1", "theIP = " + theIP);
								Log.d("V1", "application.getCurrentIP() = "	+ application.getCurrentIP());
							}
							if (isTalking == true) {
								restartTalk = true;
							}
							restartFlag = true;
							myPosition = 0;
							break;
						}
					}
					Thread.sleep((int) Math.floor(1000.0 / 60));
					bis.close();
				}
			} catch (SocketException e) {
				killBIS();
				restartFlag = true;
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (IOException e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (Exception e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (OutOfMemoryError o) {
				o.printStackTrace();
				killBIS();
				restartFlag = true;
			}
			if (s != null){
				s.close();
			}
			CameraThread = null;
			return restartFlag;
		}
	}
}
