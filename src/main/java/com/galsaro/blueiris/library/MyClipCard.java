package com.galsaro.blueiris.library;

import android.app.Activity;
import android.content.Context;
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
 * A card showing a clip.
 */
public class MyClipCard extends Card {

	/** The card data. */
	private JSONObject cardData;

	/** The application. */
	protected BlueIris application;

	/** The card activity. */
	private Activity cardActivity;

	/** The card context. */
	private Context cardContext;

	/** The card downloader. */
	private DrawableBackgroundDownloader cardDownloader;

	/** The jpeg. */
	private String jpeg = "";

	/** The view. */
	private View view;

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

	/** The flag fix. */
	private boolean flagFix = false;

	/** The card ui. */
	private CardUI cardUI;

	/**
	 * Instantiates a new clip card.
	 *
	 * @param myApp the my app
	 * @param data the data
	 * @param activity the activity
	 * @param downloader the downloader
	 * @param card the card
	 */
	public MyClipCard(BlueIris myApp, JSONObject data, Activity activity, DrawableBackgroundDownloader downloader, CardUI card) {

		super();
		this.application = myApp;
		cardActivity = activity;
		cardData = data;
		cardDownloader = downloader;
		cardUI = card;

	}

	/* (non-Javadoc)
	 * @see com.fima.cardsui.objects.Card#getCardContent(android.content.Context)
	 */
	@Override
	public View getCardContent(Context context) {

		// Card for one clip: camera, time, size, file type or trigger label, and thumbnail.
		view = LayoutInflater.from(context).inflate(R.layout.card_ex, null);
		cardContext = context;
		// The image and text blocks are in separate try blocks, so a failure loading the image
		// still lets the text be filled.
		try {
			flags = cardData.getInt("flags");
			jpeg = cardData.getString("path");
			if ((jpeg.contains("."))) { // strip the file extension
				// Removes exactly four characters, matching a dot plus a three-letter extension.
				// For example, "abc.jpg" becomes "abc".
				jpeg = jpeg.substring(0, jpeg.length() - 4);
			}
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					    .cacheOnDisk(true).cacheInMemory(false).build();
			
			if (view != null)
				if (view.findViewById(R.id.imageView1) != null)
					ImageLoader.getInstance().displayImage(application.getHTTPProtocol() + application.getCurrentIP() + "/alerts/" + URLEncoder.encode(jpeg, "UTF-8")
							+ "?session=" + application.getCurrentSession() + "&h=154", (ImageView) view.findViewById(R.id.imageView1), options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			((TextView) view.findViewById(R.id.description)).setText(cardData.getString("camera"));
			if (!DateFormat.is24HourFormat(cardActivity))
				((TextView) view.findViewById(R.id.date)).setText(application.getDate(cardData.getLong("date") * 1000, "MM/dd/yyyy hh:mm aaa"));
			else
				((TextView) view.findViewById(R.id.date)).setText(application.getDate(cardData.getLong("date") * 1000, "MM/dd/yyyy HH:mm"));
			((TextView) view.findViewById(R.id.duration)).setText(cardData.getString("filesize"));
			// A "filetype" value takes priority. Only without it is a label derived from the
			// trigger bits, where External wins over Audio, and Audio over Motion.
			if (cardData.has("filetype"))
				((TextView) view.findViewById(R.id.filetype)).setText(cardData.getString("filetype"));
			else {
				flags = cardData.getInt("flags");
				if ((flags & MOTION) == MOTION)
					((TextView) view.findViewById(R.id.filetype)).setText("Motion");
				if ((flags & AUDIO) == AUDIO)
					((TextView) view.findViewById(R.id.filetype)).setText("Audio");
				if ((flags & EXTERNAL) == EXTERNAL)
					((TextView) view.findViewById(R.id.filetype)).setText("External");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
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
	 * Toggle flag.
	 *
	 * @return the int
	 */
	public int toggleFlag() {

		// XOR flips only the FLAGGED bit and leaves the trigger bits unchanged.
		flags = (flags ^ FLAGGED);
		try {
			// Written back into the JSON so a re-inflated card shows the new state.
			cardData.put("flags", flags);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flags;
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
