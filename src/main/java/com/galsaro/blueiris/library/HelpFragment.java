/*
 * Lists the help topic names from a string array and, on a tap, replaces itself with a WebFragment
 * whose pageId is the tapped row. The list adapter is set in onActivityCreated, after onCreateView
 * has inflated help_list and set the activity title.
 */
package com.galsaro.blueiris.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Help topics, opened from InfoFragment with the tag "help". Row n opens WebFragment help page n
 * (0 to 6, in the order of WebFragment's help pages), so R.array.help_names must keep that order.
 */
public class HelpFragment extends BaseListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thaView = inflater.inflate(R.layout.help_list, null);
        ((BlueIrisActivity) getActivity()).changeTitle("Help", false);
        return thaView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here, once the list view from onCreateView exists.
        setListAdapter(new ArrayAdapter<>(getActivity(),
                R.layout.simple_list_item_1, getResources().getStringArray(R.array.help_names)));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only a BlueIrisActivity can switch content, so any other host ignores the tap.
        if (getActivity() instanceof BlueIrisActivity) {
            Fragment newContent = new WebFragment();
            Bundle args = new Bundle();
            // Row 0 opens help page 0 and row 6 opens help page 6.
            args.putInt("pageId", position);
            // Tells WebFragment it was opened from this list.
            args.putBoolean("fromHelp", true);
            newContent.setArguments(args);
            ((BlueIrisActivity) getActivity()).switchContent(newContent, true, 1, "web");
        }
    }
}
