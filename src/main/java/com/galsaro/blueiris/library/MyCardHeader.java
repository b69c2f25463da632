package com.galsaro.blueiris.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fima.cardsui.objects.Card;

/**
 * A card showing a header title.
 */
public class MyCardHeader extends Card {

	/** The card header. */
	private String cardHeader;

	/**
	 * Instantiates a new card header.
	 *
	 * @param description the header title
	 */
	public MyCardHeader(String description) {
		// The title goes to Card and is also kept for getCardContent.
		super(description);
		this.cardHeader = description;
	}

	/**
	 * Gets the card content.
	 *
	 * @param context the context
	 * @return the card content
	 */
	@Override
	public View getCardContent(Context context) {
		// inflates the header layout and sets its title
		View view = LayoutInflater.from(context).inflate(R.layout.card_header,
				null);

		((TextView) view.findViewById(R.id.title)).setText(this.cardHeader);
		// consume all touches so the header cannot be clicked
		view.setOnTouchListener(new View.OnTouchListener() {
		    // Returning true marks every touch as handled, so it never reaches the card's click
		    // handling.
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return true;
		    }
		});
		// A new view is inflated on every call.
		return view;
	}
}
