package com.galsaro.blueiris.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fima.cardsui.objects.Card;

import java.util.ArrayList;

/**
 * Adapter over the caller's list mData; mDataCopy holds the unfiltered master list that filter and
 * the toggles rebuild from.
 */
public class CameraListAdapter extends RecyclerView.Adapter<CameraListAdapter.ViewHolder> {
    //==================================================================================================
    private static final String TAG = "CameraListAdapter";

    //==================================================================================================
    private ArrayList<Card> mData;
    /**
     * Master list; it is filled only here when non-empty, so an empty list at construction keeps
     * filtering empty.
     */
    private ArrayList<Card> mDataCopy = new ArrayList<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;
    //==================================================================================================

    // data is passed into the constructor
    CameraListAdapter(Context context, ArrayList<Card> data) {
        this.mInflater = LayoutInflater.from(context);
        // The caller's list is kept, not copied, so filter and the toggles change it in place.
        this.mData = data;
        //make a copy of our list that will not be manipulated
        if(data.size() > 0) {
            this.mDataCopy.addAll(data);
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
        // Rows are recycled, so the old card's view is removed before the new one is added.
        holder.getLayout().removeAllViews();
        //check to see if it's a header card, this one gets special treatment
        if(mData.get(position) instanceof MyCardHeader) {
            // Header cards build their view with getViewFirst; others use getView.
            holder.getLayout().addView(mData.get(position).getViewFirst(mContext));
        }  else {
            holder.getLayout().addView(mData.get(position).getView(mContext));
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // Filter Class Searchable Support
    public void filter(String textToSearch) {
        // Clears first; an empty query restores the master copy. searchText must not be null.
        mData.clear();
        if (textToSearch.isEmpty()) {
            if (mDataCopy != null && mDataCopy.size() > 0) {
                //if we're not searching, copy the entire list back in
                mData.addAll(mDataCopy);
            }
        } else {
            //loop through the data to remove anything that doesn't match search
            ArrayList<Card> searchList = new ArrayList<>();
            // Only the query is lowercased; matching depends on the case of getSearchableString.
            textToSearch = textToSearch.toLowerCase();
            for (Card item : mDataCopy) {
                // Only camera cards are tested; headers and other cards always stay.
                if(item instanceof MyCameraCard) {
                    if (((MyCameraCard) item).getSearchableString().contains(textToSearch)) {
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

    /**
     * toggleOn flips and saves showCameraGroups; false re-applies both stored states without
     * saving. Both default to true.
     */
    public void toggleGroups(boolean toggleOn, String searchText) {
        boolean isMember = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();

        boolean showingGroups = sharedPref.getBoolean("showCameraGroups", true);
        boolean showingCams = sharedPref.getBoolean("showCameraCameras", true);

        //flip the state
        if(toggleOn) {
            showingGroups = !showingGroups;
        } else {
            isMember = false;
        }

        //copy all data over, setting the visibility of each camera card
        mData.clear();
        // Hidden cards are kept and set to GONE rather than removed.
        for (Card item : mDataCopy) {
            if(item instanceof MyCameraCard) {
                if(!((MyCameraCard) item).isCameraGroup()) {
                    //always add cameras to main data with appropriate visibility
                    if(showingCams) {
                        //show them
                        ((MyCameraCard)item).setVisibility(View.VISIBLE);
                        mData.add(item);
                    } else {
                        //dont show them at all
                        ((MyCameraCard)item).setVisibility(View.GONE);
                        mData.add(item);
                    }
                } else {
                    if(showingGroups) {
                        //show them
                        ((MyCameraCard) item).setVisibility(View.VISIBLE);
                        mData.add(item);
                    } else {
                        //dont show them at all
                        ((MyCameraCard)item).setVisibility(View.GONE);
                        mData.add(item);
                    }
                }
            } else {
                mData.add(item);
            }
        }
        // filter rebuilds mData from mDataCopy, so the lasting effect of the loop is each card's
        // visibility.
        filter(searchText);
        notifyDataSetChanged();
        if(isMember) {
            editor.putBoolean("showCameraGroups", showingGroups);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * Mirror of toggleGroups that flips and saves showCameraCameras instead.
     */
    public void toggleCameras(boolean toggleOn, String searchText) {
        boolean isMember = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();

        boolean showingGroups = sharedPref.getBoolean("showCameraGroups", true);
        boolean showingCams = sharedPref.getBoolean("showCameraCameras", true);

        //flip the state
        if(toggleOn) {
            showingCams = !showingCams;
        } else {
            isMember = false;
        }

        //copy all data over, setting the visibility of each camera card
        mData.clear();
        for (Card item : mDataCopy) {
            if(item instanceof MyCameraCard) {
                if(((MyCameraCard) item).isCameraGroup()) {
                    //always add camera groups to main data with appropriate visibility
                    if(showingGroups) {
                        //show them
                        ((MyCameraCard)item).setVisibility(View.VISIBLE);
                        mData.add(item);
                    } else {
                        //dont show them at all
                        ((MyCameraCard)item).setVisibility(View.GONE);
                        mData.add(item);
                    }
                } else {
                    if(showingCams) {
                        //show them
                        ((MyCameraCard) item).setVisibility(View.VISIBLE);
                        mData.add(item);
                    } else {
                        //dont show them at all
                        ((MyCameraCard)item).setVisibility(View.GONE);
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
            editor.putBoolean("showCameraCameras", showingCams);
            editor.commit();
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FrameLayout flContent;

        ViewHolder(View itemView) {
            super(itemView);
            flContent = (FrameLayout) itemView.findViewById(R.id.fl_content);
            itemView.setOnClickListener(this);
        }

        public FrameLayout getLayout(){
            return flContent;
        }

        @Override
        public void onClick(View view) {
            // The position may be RecyclerView.NO_POSITION (-1) while the layout is changing.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }
    //==================================================================================================

    // convenience method for getting data at click position
    Card getItem(int id) {
        // Indexes the current, possibly filtered list.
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
    }
    //==================================================================================================
}
