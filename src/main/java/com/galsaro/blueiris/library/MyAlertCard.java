package com.galsaro.blueiris.library;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fima.cardsui.objects.Card;
import com.fima.cardsui.views.CardUI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card for one alert: camera, time, size, trigger type, camera color, thumbnail, flag state and
 * new-alert bubble.
 */
public class MyAlertCard extends Card {

	/** The application. */
	protected BlueIris application;

	/** The card status. */
	private JSONObject cardStatus;

	/** The card context. */
	private Context cardContext;

	/** The card downloader. */
	private DrawableBackgroundDownloader cardDownloader;

	/** The jpeg. */
	private String jpeg = "";

	/** The view. */
	private View view;

	/** The camera color. */
	private int cameraColor;

	/** The file. */
	private File file;

	/** The flagged flag. */
	public static final int FLAGGED = 0x00000002;

	/** The motion flag. */
	public static final int MOTION = 0x00020000;

	/** The audio flag. */
	public static final int AUDIO = 0x00080000;

	/** The external flag. */
	public static final int EXTERNAL = 0x00100000;

	/** The flags. */
	private int flags;

	/** The camera. */
	public String camera = "";

	/** The card ui. */
	private CardUI cardUI;

	/** The flag fix. */
	private boolean flagFix = false;

	/**
	 * Instantiates a new my alert card.
	 *
	 * @param myApp the my app
	 * @param data the data
	 * @param downloader the downloader
	 * @param card the card
	 */
	public MyAlertCard(BlueIris myApp, JSONObject data, DrawableBackgroundDownloader downloader, CardUI card) {

		super();
		this.application = myApp;
		cardStatus = data;
		cardDownloader = downloader;
		cardUI = card;
	}

	/* (non-Javadoc)
	 * @see com.fima.cardsui.objects.Card#getCardContent(android.content.Context)
	 */
	@Override
	public View getCardContent(Context context) {

		view = LayoutInflater.from(context).inflate(R.layout.card_alert, null);
		cardContext = context;

		try {
			camera = cardStatus.getString("camera");
			((TextView) view.findViewById(R.id.title)).setText(camera);

			if (!DateFormat.is24HourFormat(context))
				((TextView) view.findViewById(R.id.date)).setText(application.getDate(cardStatus.getLong("date") * 1000, "MM/dd/yyyy hh:mm aaa"));
			else
				((TextView) view.findViewById(R.id.date)).setText(application.getDate(cardStatus.getLong("date") * 1000, "MM/dd/yyyy HH:mm"));
			((TextView) view.findViewById(R.id.duration)).setText(cardStatus.getString("filesize"));
			flags = cardStatus.getInt("flags");
			// If several trigger bits are set, later checks overwrite the label, so External wins
			// over Audio, and Audio over Motion.
			if ((flags & MOTION) == MOTION)
				((TextView) view.findViewById(R.id.trigger)).setText("Motion");
			if ((flags & AUDIO) == AUDIO)
				((TextView) view.findViewById(R.id.trigger)).setText("Audio");
			if ((flags & EXTERNAL) == EXTERNAL)
				((TextView) view.findViewById(R.id.trigger)).setText("External");
			// get camera color assignment
			int redPart = Color.red(cardStatus.getInt("color"));
			int greenPart = Color.green(cardStatus.getInt("color"));
			int bluePart = Color.blue(cardStatus.getInt("color"));
			// Red and blue are exchanged and alpha becomes opaque. For example, 0x102030 becomes
			// 0xFF302010.
			cameraColor = Color.rgb(bluePart, greenPart, redPart);
			view.findViewById(R.id.camera_color).setBackgroundColor(cameraColor);

			jpeg = cardStatus.getString("path");
			if ((jpeg.contains("."))) { // strip the file extension
				// Removes exactly four characters, matching a dot plus a three-letter extension.
				// For example, "abc.jpg" becomes "abc".
				jpeg = jpeg.substring(0, jpeg.length() - 4);
			}
			
			// Thumbnails are cached on disk only, not in memory.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					    .cacheOnDisk(true).cacheInMemory(false).build();
			
			if (view != null)
				if (view.findViewById(R.id.imageView1) != null)
					ImageLoader.getInstance().displayImage(application.getHTTPProtocol() + application.getCurrentIP() + "/alerts/" + URLEncoder.encode(jpeg, "UTF-8")
							+ "?session=" + application.getCurrentSession() + "&h=154", (ImageView) view.findViewById(R.id.imageView1), options);
			try {
				if ((flags & FLAGGED) == FLAGGED) {
					((ImageView) view.findViewById(R.id.the_flag)).setVisibility(View.VISIBLE);
				} else {
					((ImageView) view.findViewById(R.id.the_flag)).setVisibility(View.INVISIBLE);
				}
			} catch (OutOfMemoryError e) {
			}
			// "0" or a missing key hides the bubble. Any other value is shown as is.
			if (cardStatus.has("newalerts") && !(cardStatus.getString("newalerts").equals("0")))
				((TextView) view.findViewById(R.id.alert_bubble)).setText(cardStatus.getString("newalerts"));
			else
				((TextView) view.findViewById(R.id.alert_bubble)).setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Gets the flag fix.
	 *
	 * @return the flag fix
	 */
	public boolean getFlagFix() {

		return flagFix;
	}

	/**
	 * Toggle flag fix.
	 */
	public void toggleFlagFix() {

		flagFix = !flagFix;
	}

	/**
	 * Gets the jpeg.
	 *
	 * @return the jpeg
	 */
	public String getJpeg() {

		return jpeg;
	}

	/**
	 * Gets the camera name.
	 *
	 * @return the camera name
	 */
	public String getCameraName() {

		return camera;
	}

	/**
	 * Toggle flag.
	 *
	 * @return the int
	 */
	public int toggleFlag() {

		// XOR flips only the FLAGGED bit. For example, 0x00020002 becomes 0x00020000.
		flags = (flags ^ FLAGGED);
		try {
			// Written back into the JSON so a re-inflated card shows the new state.
			cardStatus.put("flags", flags);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return flags;
	}

	/**
	 * Do flag switch.
	 */
	public void doFlagSwitch() {

		// update flag status
		try {
			// Uses the view from the last getCardContent call. Before that call the view is null,
			// and the resulting exception is caught and printed.
			if ((flags & FLAGGED) == FLAGGED) {
				((ImageView) view.findViewById(R.id.the_flag)).setVisibility(View.VISIBLE);
			} else {
				((ImageView) view.findViewById(R.id.the_flag)).setVisibility(View.INVISIBLE);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception f) {
			f.printStackTrace();
		}
	

	}

}
