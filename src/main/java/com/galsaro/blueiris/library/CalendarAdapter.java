/*
 * Turns the month in the shared Calendar into a flat array of cell labels that a grid reads
 * through the BaseAdapter calls: blank labels first, then "1" up to the month's length.
 * refreshDays must run after every change of month and before the grid redraws, because getCount,
 * getItem and getView read only that array. getView also reads the Calendar directly for its cell
 * keys and its today test. Marks come from setItems and are matched by exact text against each
 * label.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Day cells of one month for CameraClipsCalendarFragment's grid, Sunday first. The month is the
 * fragment's own Calendar, read again on every refreshDays. Blank cells (text "") fill the days
 * before the 1st. Days listed in items (unpadded day numbers, one entry per clip) are shown in
 * bold. Today's cell is drawn selected and kept in todaysView, which the fragment restyles.
 */
public class CalendarAdapter extends BaseAdapter {

    /**
     * Null until today's cell is bound, and set back to null when that recycled view is reused for
     * another cell.
     */
    public View todaysView;

    private final Context mContext;
    private final Calendar month;
    private ArrayList<String> items = new ArrayList<String>();
    /**
     * Empty until the first refreshDays, so the grid shows no cells before then.
     */
    private String[] days = new String[0];

    public CalendarAdapter(Context context, Calendar month) {
        mContext = context;
        this.month = month;
        // The fragment steps months with set(MONTH, +-1); on day 1 that never rolls over into the
        // month after (31 January + 1 month would give March).
        month.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Rebuilds the cells for the month now set, and empties the day list, whose marks belong to
     * the month shown before; the fragment fills it again from the month's reply.
     */
    public void refreshDays() {
        items.clear();
        // A copy, so moving to day 1 here never changes the fragment's Calendar.
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar.SUNDAY is 1, so a month whose 1st falls on a Wednesday (4) gets 3 blank cells.
        int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int count = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        // One cell per blank plus one per day: 3 blanks and a 30-day month give 33 cells.
        days = new String[blanks + count];
        for (int i = 0; i < days.length; i++) {
            // With 3 blanks, index 3 shows "1" and index 32 shows "30".
            days[i] = i < blanks ? "" : "" + (i - blanks + 1);
        }
    }

    public void setItems(ArrayList<String> items) {
        // Keeps the list object passed in, not a copy, so the next refreshDays clears that same
        // list.
        this.items = items;
    }

    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public Object getItem(int position) {
        return days[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, parent, false);
        }
        TextView date = (TextView) v.findViewById(R.id.date);
        date.setText(days[position]);
        // contains compares whole strings, so a day entered as "05" never matches the cell "5".
        date.setTypeface(null, items.contains(days[position]) ? Typeface.BOLD : Typeface.NORMAL);

        // The cell background is set only when the cell shows another day than before, so a
        // redraw after a reply keeps the selection the fragment made.
        String cellKey = month.get(Calendar.YEAR) + "-" + month.get(Calendar.MONTH) + "-" + position;
        // The key is the year, the 0-based Calendar.MONTH and the position, so a view recycled
        // into the same cell of the same month skips this block.
        if (!cellKey.equals(v.getTag())) {
            v.setTag(cellKey);
            // Read again on each new binding of a cell, not once per month.
            Calendar today = Calendar.getInstance();
            boolean isToday = month.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && month.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                    && days[position].equals("" + today.get(Calendar.DAY_OF_MONTH));
            // The cell's own id is R.id.item, so the fragment's findViewById(R.id.item) on
            // todaysView finds the cell itself.
            v.setBackgroundResource(isToday ? R.drawable.border_selected : R.drawable.border);
            // Set after the background because a new background drawable can replace the view's
            // padding.
            v.setPadding(8, 8, 8, 8);
            if (isToday) {
                todaysView = v;
            } else if (todaysView == v) {
                todaysView = null;
            }
        }
        return v;
    }
}
