/*
 * Stand-in for the CardsUI list view (com.fima.cardsui.views.CardUI, nadavfima/cardsui-for-android,
 * in the modified fork the app was built with), which no registry here serves. A vertical,
 * scrolling list (androidx RecyclerView) of card views, built with the Activity as context. Cards
 * added show at the next refresh(). When swipeable, a card swiped left or right leaves the list and
 * its OnCardSwiped listener is told (androidx ItemTouchHelper). Only the members the app uses.
 */
package com.fima.cardsui.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fima.cardsui.objects.Card;

import java.util.ArrayList;
import java.util.List;

public class CardUI extends RecyclerView {

    /** The cards as added, with the stack each belongs to (null: a stack of its own). */
    private final List<Card> cards = new ArrayList<>();
    private final List<String> stacks = new ArrayList<>();
    /** The cards as shown since the last refresh. */
    private final List<Card> shown = new ArrayList<>();
    private boolean swipeable;

    public CardUI(Context context) {
        this(context, null);
    }

    public CardUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new Adapter<ViewHolder>() {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                FrameLayout row = new FrameLayout(parent.getContext());
                row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                FrameLayout row = (FrameLayout) holder.itemView;
                row.removeAllViews();
                row.addView(shown.get(position).getView(cardContext()));
            }

            @Override
            public int getItemCount() {
                return shown.size();
            }
        });
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull ViewHolder holder) {
                return swipeable ? super.getSwipeDirs(recyclerView, holder) : 0;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder holder, @NonNull ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull ViewHolder holder, int direction) {
                int position = holder.getAdapterPosition();
                if (position == NO_POSITION) {
                    return;
                }
                Card card = shown.remove(position);
                int index = cards.indexOf(card);
                if (index >= 0) {
                    cards.remove(index);
                    stacks.remove(index);
                }
                getAdapter().notifyItemRemoved(position);
                if (card.getOnCardSwipedListener() != null) {
                    card.getOnCardSwipedListener().onCardSwiped(card, holder.itemView);
                }
            }
        }).attachToRecyclerView(this);
    }

    /** The app's cards cast the context of their views to the app's activity. */
    private Context cardContext() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? context : getContext();
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    /** Adds the card at the end. */
    public void addCard(Card card) {
        cards.add(card);
        stacks.add(null);
    }

    /** Adds the card to the named stack: after its last card, or at the end as a new stack. */
    public void addCard(Card card, String stack) {
        // Stacks only set the order here and each card gets its own row, unlike the library, which
        // draws a stack's cards overlapping.
        int index = stacks.lastIndexOf(stack);
        index = (stack == null || index < 0) ? cards.size() : index + 1;
        cards.add(index, card);
        stacks.add(index, stack);
    }

    /** Adds the card at the top. */
    public void addCardToFront(Card card) {
        cards.add(0, card);
        stacks.add(0, null);
    }

    /** Removes every card, from the list and from the screen. */
    public void clearCards() {
        cards.clear();
        stacks.clear();
        shown.clear();
        getAdapter().notifyDataSetChanged();
    }

    /** Shows the cards as added so far, building each card's view again. */
    public void refresh() {
        shown.clear();
        shown.addAll(cards);
        getAdapter().notifyDataSetChanged();
    }
}
