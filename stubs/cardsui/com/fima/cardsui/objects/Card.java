/*
 * Stand-in for the CardsUI card (com.fima.cardsui.objects.Card, nadavfima/cardsui-for-android, in
 * the modified fork the app was built with), which no registry here serves. A card supplies its
 * content view, which is shown in a card frame (androidx CardView) that takes the card's click and
 * long-click listeners and visibility; CardUI tells the card's swipe listener. Only the members the
 * app uses.
 */
package com.fima.cardsui.objects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

public abstract class Card {

    /** Told when the user swipes the card out of its CardUI. */
    public interface OnCardSwiped {
        void onCardSwiped(Card card, View layout);
    }

    protected String title;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private OnCardSwiped onCardSwipedListener;
    private int visibility = View.VISIBLE;

    public Card() {
    }

    public Card(String title) {
        this.title = title;
    }

    /** The card's own content, a new view on each call. */
    public abstract View getCardContent(Context context);

    /** The content in a card frame: a new, parentless view on each call. */
    public View getView(Context context) {
        CardView frame = new CardView(context);
        frame.setUseCompatPadding(true);
        return framed(frame, context);
    }

    /** The content without a card frame, for a card that heads a list (a header). */
    public View getViewFirst(Context context) {
        return framed(new FrameLayout(context), context);
    }

    private View framed(FrameLayout frame, Context context) {
        frame.addView(getCardContent(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.setVisibility(visibility);
        if (onClickListener != null) {
            frame.setOnClickListener(onClickListener);
        }
        if (onLongClickListener != null) {
            frame.setOnLongClickListener(onLongClickListener);
        }
        return frame;
    }

    /** Visibility of the card's frame (View.VISIBLE, GONE...), applied whenever its view is built. */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    public void setOnCardSwipedListener(OnCardSwiped listener) {
        onCardSwipedListener = listener;
    }

    public OnCardSwiped getOnCardSwipedListener() {
        return onCardSwipedListener;
    }
}
