/*
 * Builds a screen of storage pie charts from a JSON array passed in the fragment arguments, one
 * chart per array element. onCreateView reads each element's allocated, used, free and total
 * numbers and derives four sizes and four percentages from them. The sizes are written as text
 * through getFileSize, and the percentages feed an MPAndroidChart PieChart whose slice colours
 * also paint the layout's colour swatches. Red colours and warning labels replace the normal ones
 * when use passes allocation or when free space no longer covers the allocated but unused space.
 * Each finished chart is appended to the storage_layout container.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageStatusFragment extends BaseFragment {

    private static final String TAG = "StorageStatusFragment";
    /**
     * Fetched only when the vibrate preference is on (it defaults to true); otherwise it stays
     * null.
     */
    private Vibrator myVib = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_storage, null);
        final LinearLayout llayout = (LinearLayout) v.findViewById(R.id.storage_layout);
        final TextView storageBlurb = (TextView) v.findViewById(R.id.storage_blurb);

        // A failure while reading the preference or the service is only logged, so the charts are
        // still built.
        try {
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("vibrate", true)) {
                myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without arguments the fragment keeps the layout's own blurb and shows no charts.
        Bundle args = getArguments();
        if (args != null) {
            String blurb = args.getString("blurb", null);
            if (blurb != null)
                storageBlurb.setText(blurb);
            // Expected to be a JSON array of objects with integer allocated, used, free and total
            // fields plus disk and folders strings; a JSONException ends the loop, and the charts
            // already added stay.
            String storageInfo = args.getString("storageInfo");
            try {
                JSONArray storageArray = new JSONArray(storageInfo);
                for (int i = 0; i < storageArray.length(); i++) {
                    JSONObject storageInfoObj = storageArray.getJSONObject(i);
                    float disk[] = new float[4];

                    // unused is allocated minus used and goes negative when used passes allocated;
                    // freespace is the free space left after covering that unused allocation.
                    // Example: allocated 100, used 60, free 50 and total 300 give unused 40,
                    // unallocated 190 and freespace 10.
                    float unused = (float) storageInfoObj.getInt("allocated") - storageInfoObj.getInt("used");
                    float free = storageInfoObj.getInt("free");
                    float total = storageInfoObj.getInt("total");
                    float unallocated = total - free - storageInfoObj.getInt("used");
                    float freespace = free - unused;
                    float freetotal = total;

                    // total size the chart is scaled to
                    if (freetotal > 0) {
                        // A negative freespace enlarges the scale by the shortfall, e.g. total 300
                        // and freespace -20 give 320, so all slices still fit.
                        if (freespace >= 0) {
                            freetotal = total;
                        } else {
                            freetotal = total - freespace;
                        }
                    } else {
                        // Without a positive total the scale falls back to the larger of used and
                        // allocated.
                        freetotal = Math.max(storageInfoObj.getInt("used"), storageInfoObj.getInt("used") + unused);

                    }
                    if (freetotal > 0) {
                        // With the example numbers this yields 190, 60, 40 and 10, where disk[3]
                        // is whatever remains of freetotal. If freetotal is not positive all four
                        // stay zero and every size label reads 0.
                        disk[0] = (long) unallocated;
                        // When used passes allocated, slice 1 is capped at allocated and slice 2
                        // holds the overrun, e.g. allocated 100 and used 130 give 100 and 30.
                        if ((float) storageInfoObj.getInt("used") > (float) storageInfoObj.getInt("allocated")) {
                            disk[1] = storageInfoObj.getInt("allocated");
                            disk[2] = (float) storageInfoObj.getInt("used") - storageInfoObj.getInt("allocated");
                        } else {
                            // Shrinks unused by the shortfall so it fits the enlarged scale; the
                            // percentage code below reads this adjusted value.
                            if (total > 0 && freespace < 0) {
                                unused = unused + freespace;
                            }
                            disk[1] = storageInfoObj.getInt("used");
                            disk[2] = unused;
                        }
                        disk[3] = freetotal - disk[0] - disk[1] - disk[2];
                    }
                    View pieView = inflater.inflate(R.layout.fragment_pie_charts, null);
                    ((TextView) pieView.findViewById(R.id.tv_disk_name)).setText(storageInfoObj.getString("disk"));
                    ((TextView) pieView.findViewById(R.id.tv_folders)).setText(storageInfoObj.getString("folders"));

                    TextView allocatedText = (TextView) pieView.findViewById(R.id.allocated_value);
                    // getFileSize treats these sizes as megabytes; the free_value text may be
                    // replaced below by a warning.
                    allocatedText.setText(getFileSize((long) disk[0]));
                    TextView usedText = (TextView) pieView.findViewById(R.id.used_value);
                    usedText.setText(getFileSize((long) disk[1]));
                    TextView freeText = (TextView) pieView.findViewById(R.id.free_value);
                    freeText.setText(getFileSize((long) disk[2]));
                    TextView unallocatedText = (TextView) pieView.findViewById(R.id.unallocated_value);
                    unallocatedText.setText(getFileSize((long) disk[3]));

                    PieChart pc = (PieChart) pieView.findViewById(R.id.storage);

                    //set the data for entries to piechart
                    List<PieEntry> pieEntries = new ArrayList<>();
                    float[] storage = new float[4];

                    // Repeats the disk split as percentages of freetotal, with slice 3 taking the
                    // remainder so the four add to 100; the example gives about 63.3, 20, 13.3 and
                    // 3.3.
                    if (freetotal > 0) {
                        storage[0] = (float) (100.0 * unallocated / freetotal);
                        if ((float) storageInfoObj.getInt("used") > (float) storageInfoObj.getInt("allocated")) {
                            storage[1] = (float) (100.0 * (float) storageInfoObj.getInt("allocated") / freetotal);
                            storage[2] = (float) (100.0 * ((float) storageInfoObj.getInt("used") - storageInfoObj.getInt("allocated")) / freetotal);
                        } else {
                            storage[1] = (float) (100.0 * (float) storageInfoObj.getInt("used") / freetotal);
                            storage[2] = (float) (100.0 * unused / freetotal);
                        }
                        storage[3] = (float) (100.0 - storage[0] - storage[1] - storage[2]);
                    }

                    // Flooring drops the fractions, so the example entries become 63, 20, 13 and
                    // 3.
                    pieEntries.add(new PieEntry((float) Math.floor(storage[0]), ""));
                    pieEntries.add(new PieEntry((float) Math.floor(storage[1]), ""));
                    pieEntries.add(new PieEntry((float) Math.floor(storage[2]), ""));
                    pieEntries.add(new PieEntry((float) Math.floor(storage[3]), ""));

                    //update the colors vector with required colors
                    ArrayList<Integer> colors = new ArrayList<>();
                    View colorAllocated = pieView.findViewById(R.id.allocated_color);
                    View colorUsed = pieView.findViewById(R.id.used_color);
                    View colorFree = pieView.findViewById(R.id.free_color);
                    View colorUnallocated = pieView.findViewById(R.id.unallocated_color);

                    // Default slice colours in entry order: grey, blue, white and green.
                    int[] colorArray = new int[4];
                    int color = Color.rgb(128, 128, 128);
                    colorArray[0] = color;
                    color = Color.rgb(0, 0, 255);
                    colorArray[1] = color;
                    color = Color.rgb(255, 255, 255);
                    colorArray[2] = color;
                    color = Color.rgb(0, 255, 0);
                    colorArray[3] = color;

                    // Colours go into the list in the same index order as pieEntries because the
                    // data set pairs colours with entries by position; each one also paints the
                    // matching swatch view.
                    for (int c = 0; c < 4; c++) {
                        color = colorArray[c];
                        switch (c) {
                            case 0: {
                                colors.add(color);
                                colorAllocated.setBackgroundColor(color);
                                break;
                            }
                            case 1: {
                                colors.add(color);
                                colorUsed.setBackgroundColor(color);
                                break;
                            }
                            case 2: {
                                // Same overrun test as in the split above; the red slice and the
                                // label replace the free_value text set earlier.
                                if ((float) storageInfoObj.getInt("used") > (float) storageInfoObj.getInt("allocated")) {
                                    TextView freeLabel = (TextView) pieView.findViewById(R.id.free_value);
                                    freeLabel.setText("USED BEYOND ALLOCATION");
                                    color = Color.rgb(255, 0, 0);
                                    colorFree.setBackgroundColor(color);
                                    colors.add(color);
                                } else {
                                    colors.add(color);
                                    colorFree.setBackgroundColor(color);
                                }
                                break;
                            }
                            case 3: {
                                // The test is freespace <= 0, so free space exactly equal to the
                                // unused allocation also turns this slice red.
                                if (total > 0 && freespace <= 0) {
                                    TextView unallocatedLabel = (TextView) pieView.findViewById(R.id.unallocated_label);
                                    unallocatedLabel.setText("OVERALLOCATED STORAGE");
                                    color = Color.rgb(255, 0, 0);
                                    colorUnallocated.setBackgroundColor(color);
                                    colors.add(color);
                                } else {
                                    colors.add(color);
                                    colorUnallocated.setBackgroundColor(color);
                                }
                                break;
                            }
                        }
                    }
                    PieDataSet pDataSet = new PieDataSet(pieEntries, "");
                    pDataSet.setColors(colors);
                    PieData pieData = new PieData(pDataSet);
                    pc.setData(pieData);

                    // The default description is replaced, and the legend, slice text, values and
                    // hole are disabled, leaving the layout's swatches and text views to label the
                    // chart.
                    Description description = new Description();
                    description.setTextColor(android.R.color.transparent);
                    pc.setDescription(description);

                    //set other properties of PieChart
                    Legend legend = pc.getLegend();
                    legend.setEnabled(false);
                    pc.setDrawSliceText(false);
                    pc.getData().setDrawValues(false);
                    pc.setDrawHoleEnabled(false);
                    pc.invalidate();

                    // Charts stack in the container in the order of the JSON array.
                    llayout.addView(pieView);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return v;
    }

    /**
     * Formats a size given in megabytes, picking the unit by whole powers of 1024: 500 gives 500
     * MB, 2048 gives 2 GB and 1536 gives 1.5 GB. Zero or negative sizes give just 0.
     */
    public static String getFileSize(long size) {
        if (size <= 0) return "0";

        final String[] units = new String[]{"MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
