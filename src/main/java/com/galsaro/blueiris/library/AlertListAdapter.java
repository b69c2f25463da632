package com.galsaro.blueiris.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fima.cardsui.objects.Card;
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller;

import java.util.ArrayList;

/**
 * Adapter over the caller's list mData, with mDataCopy as the unfiltered master list. filter and
 * the toggles always rebuild mData from mDataCopy. It also supplies the fast-scroller popup text.
 */
public class AlertListAdapter extends RecyclerView.Adapter<AlertListAdapter.ViewHolder> implements RecyclerViewFastScroller.OnPopupTextUpdate {
    //==================================================================================================
    private static final String TAG = "AlertListAdapter";

    //==================================================================================================
    private ArrayList<Card> mData;
    /**
     * Master list that filter and the toggles rebuild from; if cards are added to mData elsewhere,
     * call copyData or they disappear on the next filter.
     */
    private ArrayList<Card> mDataCopy = new ArrayList<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;
    //==================================================================================================

    // data is passed into the constructor
    AlertListAdapter(Context context, ArrayList<Card> data) {
        this.mInflater = LayoutInflater.from(context);
        // The caller's list is kept, not copied, so filter and the toggles clear and refill the
        // caller's list in place.
        this.mData = data;
        //make a copy of our list that will not be manipulated
        if(data.size() > 0) {
            // An empty list at construction leaves the copy empty, so filtering shows nothing
            // until copyData runs with data.
            this.mDataCopy.addAll(data);
            Log.d(TAG, "AlertListAdapter: data copy size = " + mDataCopy.size());
        }
        this.mContext = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.activity_camera_recycler_list_item, parent, false);
        return new ViewHolder(view);
    }

    // puts the card's view into the row's container
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows are recycled, so the previous card's view must be removed first or views would
        // stack in the container.
        holder.getLayout().removeAllViews();
        //check to see if it's a header card, this one gets special treatment
        if(mData.get(position) instanceof MyCardHeader) {
            // Header cards build their view with getViewFirst; every other card uses getView.
            holder.getLayout().addView(mData.get(position).getViewFirst(mContext));
        } else {
            holder.getLayout().addView(mData.get(position).getView(mContext));
        }
    }

    /**
     * Nothing is removed here; removal is left to the listener, and without one the call does
     * nothing.
     */
    public void deleteItem(final int position) {
        if(mClickListener != null) {
            mClickListener.onItemDeleted(position);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // Filter Class Searchable Support
    public void filter(String textToSearch) {
        // mData is cleared first, so an empty master copy yields an empty list. An empty query
        // restores everything; searchText must not be null.
        mData.clear();
        if (textToSearch.isEmpty()) {
            if (mDataCopy != null && mDataCopy.size() > 0) {
                //if we're not searching, copy the entire list back in
                mData.addAll(mDataCopy);
            }
        } else {
            //loop through the data to remove anything that doesn't match search
            ArrayList<Card> searchList = new ArrayList<>();
            // Only the query is lowercased; getSearchableString is used as returned, so its case
            // decides whether mixed-case text can match.
            textToSearch = textToSearch.toLowerCase();
            for (Card item : mDataCopy) {
                // Only alert cards are tested; headers and other cards always stay in the results.
                if(item instanceof MyAlertCard) {
                    if (((MyAlertCard)item).getSearchableString().contains(textToSearch)) {
                        searchList.add(item);
                    }
                } else {
                    //not our card type so always show it
                    searchList.add(item);
                }
            }
            //add our items on the data
            mData.addAll(searchList);
        }
        notifyDataSetChanged();
    }

    //toggles the visibility of new alerts
    public void toggleNew(boolean toggleOn, String searchText) {
        // When toggleOn is false the stored states are re-applied without flipping or saving, for
        // example to restore visibility after a reload.
        boolean isMember = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Both preferences default to true, so with no saved state new and old alerts show.
        boolean showingNew = sharedPref.getBoolean("showAlertNew", true);
        boolean showingOld = sharedPref.getBoolean("showAlertAll", true);

        //flip the state
        if(toggleOn) {
            showingNew = !showingNew;
        } else {
            isMember = false;
        }

        //copy all data over, setting the visibility of each alert
        mData.clear();
        // Hidden cards are kept and set to GONE rather than dropped.
        for (Card item : mDataCopy) {
            if(item instanceof MyAlertCard) {
                if(!((MyAlertCard) item).isNewAlert()) {
                    //always add non-new alert items to main data with appropriate visibility
                    if(showingOld) {
                        //show them
                        ((MyAlertCard)item).setVisibility(View.VISIBLE);
                        mData.add(item);
                    } else {
                        //dont show them at all
                        ((MyAlertCard)item).setVisibility(View.GONE);
                        mData.add(item);
                    }
                } else {
                    if(showingNew) {
                        //show them
                        ((MyAlertCard) item).setVisibility(View.VISIBLE);
                        mData.add(item);
                    } else {
                        //dont show them at all
                        ((MyAlertCard)item).setVisibility(View.GONE);
                        mData.add(item);
                    }
                }
            } else {
                mData.add(item);
            }
        }
        // filter clears and rebuilds mData from mDataCopy, so what lasts from the loop above is
        // the visibility set on each card object.
        filter(searchText);
        notifyDataSetChanged();
        if(isMember) {
            editor.putBoolean("showAlertNew", showingNew);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * Same as toggleNew but flips and saves showAlertAll, the state for non-new alerts.
     */
    public void toggleAll(boolean toggleOn, String searchText) {
        boolean isMember = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();

        boolean showingNew = sharedPref.getBoolean("showAlertNew", true);
        boolean showingOld = sharedPref.getBoolean("showAlertAll", true);

        //flip the state
        if(toggleOn) {
            showingOld = !showingOld;
        } else {
            isMember = false;
        }

        //copy all data over, setting the visibility of each alert
        mData.clear();
        for (Card item : mDataCopy) {
            if(item instanceof MyAlertCard) {
                if(!((MyAlertCard) item).isNewAlert()) {
                    //always add non-new alert items to main data with appropriate visibility
                    if(showingOld) {
                        ((MyAlertCard)item).setVisibility(View.VISIBLE);
                        mData.add(item);
                    } else {
                        ((MyAlertCard)item).setVisibility(View.GONE);
                        mData.add(item);
                    }
                } else {
                    if(showingNew) {
                        ((MyAlertCard)item).setVisibility(View.VISIBLE);
                        mData.add(item);
                    } else {
                        ((MyAlertCard)item).setVisibility(View.GONE);
                        mData.add(item);
                    }
                }
            } else {
                mData.add(item);
            }
        }
        filter(searchText);
        notifyDataSetChanged();
        if(isMember) {
            editor.putBoolean("showAlertAll", showingOld);
            editor.commit();
        }
    }

    /**
     * Replaces the master copy with the current list, so calling it while a search is active saves
     * only the filtered rows. An empty mData leaves the old copy unchanged.
     */
    public void copyData() {
        if(mData.size() > 0) {
            mDataCopy.clear();
            mDataCopy.addAll(mData);
        }
    }

    @Override
    public CharSequence onChange(int position) {
        // Only alert cards give a fast-scroll label; headers and other cards show an empty popup.
        if(mData.get(position) instanceof MyAlertCard) {
            return ((MyAlertCard)mData.get(position)).getFastScrollLabel();
        }
        return "";
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        FrameLayout flContent;

        ViewHolder(View itemView) {
            super(itemView);
            flContent = (FrameLayout) itemView.findViewById(R.id.fl_content);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public FrameLayout getLayout(){
            return flContent;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during layout changes, and
            // the listener receives it unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (mClickListener != null) mClickListener.onItemLongClick(view, getAdapterPosition());
            // Returning true consumes the long press so a normal click is not also delivered.
            return true;
        }
    }
    //==================================================================================================

    // convenience method for getting data at click position
    Card getItem(int id) {
        // Indexes the current, possibly filtered list, so positions match what is on screen.
        return mData.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    //==================================================================================================

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onItemDeleted(final int position);
    }
    //==================================================================================================
}
