/*
 * A calendar screen for one camera's recorded clips or alerts, chosen by the showAlerts flag. The
 * month grid is backed by CalendarAdapter; picking a day or changing month builds a JSON request
 * with epoch-second start and end bounds and runs it on a CallJSON background task. The monthView
 * flag on each request tells the task whether the reply marks days in the grid through items or
 * fills the CardUI list with clip cards. Card taps open a preview fragment or an external video
 * player, long presses toggle a flag on the server, and swipes lead to a delete request. Shared
 * state such as month, lastView, dayHolder and showAlerts ties the handlers together.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fima.cardsui.objects.Card;
import com.fima.cardsui.views.CardUI;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraClipsCalendarFragment extends BaseFragment {
	
	/**
	 * The most recent list, month or delete task; it is reassigned for every request and cancelled
	 * in onPause.
	 */
	private CallJSON CallJSON;
	/**
	 * Task for flag updates sent from a long press; its reply is not read.
	 */
	private CallJSON2 CallJSON2;
	private DrawableBackgroundDownloader downloader;
	private View myView;
	/**
	 * Day numbers that have clips in the shown month, filled from month-view replies and handed to
	 * the adapter to mark cells.
	 */
	public ArrayList<String> items;
	private String myCamera;
	/**
	 * Camera name re-decoded as ISO-8859-1 and sent as the camera field in every list request.
	 */
	public String myCameraISO;
	private CardUI mCardView;
	/**
	 * Grid cell currently highlighted as selected; null when no cell has been tapped or the
	 * selection was cleared by a month change or Today.
	 */
	private View lastView = null;
	/**
	 * Day string of the last requested day, reused when switching between clips and alerts.
	 */
	private String dayHolder = null;
	private OnClipSelectedListener clipSelectedListener;
	/**
	 * When true, requests use the alertlist and delalert commands, and taps pass alert fields to
	 * the preview.
	 */
	private boolean showAlerts = false;
	
	/**
	 * myCameraColor comes from the fragment arguments; theCameraColor is derived from it and
	 * passed on as cameracolor_TwoPane.
	 */
	private int theCameraColor, myCameraColor;
	private boolean twoPanePopFlag = false;
	
	/******Calendar stuff******/
	public CalendarAdapter adapter;
	public Handler handler;
	public Calendar month;
	MenuItem myItem2;
	Dialog net_error;
	
	/**
	 * Implemented by the host activity, as enforced in onAttach; used in two-pane layouts to show
	 * a tapped clip beside the calendar.
	 */
	public interface OnClipSelectedListener {
		void onClipSelected(Bundle args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View thaView = inflater.inflate(R.layout.calendar, null);
		downloader = new DrawableBackgroundDownloader();
		Bundle extras = getArguments();
					
		// Requires arguments carrying a camera string; without a bundle getArguments returns null
		// and this line throws.
		myCamera = extras.getString("camera");	
		try
		{
			// The name's bytes in the platform default charset, read back as ISO-8859-1; plain
			// ASCII names come out unchanged.
			myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");
			myCameraColor = extras.getInt("cameraColor");
			
			mCardView = (CardUI) thaView.findViewById(R.id.cardsview);
			// Swiping cards, which starts deletion, is only possible for admins, and then only if
			// the enable_delete preference is on (default true).
			if(!(application.getAdminFlag())) mCardView.setSwipeable(false);
			else mCardView.setSwipeable(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("enable_delete", true));
			
			int red = Color.red(myCameraColor); 
			int green = Color.green(myCameraColor); 
			int blue = Color.blue(myCameraColor);
			
			// same color with the red and blue channels swapped
			theCameraColor = Color.rgb(blue, green, red);
			
			// Perceived brightness with the weights 0.299, 0.587 and 0.114. For pure red (255,0,0)
			// it is about 76, under 128, so false is passed; for white it is 255, so true.
			double grayscale = 0.299 * red + 0.587 * green + 0.114 * blue;
			
			if (grayscale < 128) ((BlueIrisActivity) getActivity()).changeTitle(myCamera + " Clips", false);
			else ((BlueIrisActivity) getActivity()).changeTitle(myCamera + " Clips", true);
		} catch(Exception e){
			e.printStackTrace();
		}
		
		
		myView = thaView;
		
		
		/******Calendar stuff******/
		month = Calendar.getInstance();
        // Sets month to today and starts today's list request before items and adapter are
        // assigned below.
        onNewIntent(getActivity().getIntent());
		items = new ArrayList<String>();
		adapter = new CalendarAdapter(getActivity(), month);
		
		GridView gridview = (GridView) myView.findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
	
		TextView title  = (TextView) myView.findViewById(R.id.title);
		title.setText(DateFormat.format("MMMM yyyy", month));
		
		TextView previous = (TextView) myView.findViewById(R.id.previous);
		// Moves back one month: it clears both highlights, shows the spinner in place of the
		// cards, steps the month, and refreshCalendar reloads the grid marks.
		previous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(lastView != null)
				{
					lastView.findViewById(R.id.item).setBackgroundResource(R.drawable.border);
					lastView.findViewById(R.id.item).setPadding(8, 8, 8, 8);
					lastView = null;
				}
				if(adapter.todaysView != null)
				{	
					adapter.todaysView.findViewById(R.id.item).setBackgroundResource(R.drawable.border);
					adapter.todaysView.findViewById(R.id.item).setPadding(8, 8, 8, 8);
					adapter.todaysView = null;
				}				
				
				if(mCardView != null && mCardView.getVisibility() == View.VISIBLE){
					LinearLayout mProgress = (LinearLayout) myView.findViewById(R.id.progressContainer);
					TextView mText = (TextView) myView.findViewById(R.id.LoadingText);
					mText.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.VISIBLE);
					mCardView.setVisibility(View.GONE);
					mCardView.clearCards();
				}
		
				// January is the minimum month, so the year drops by one and the month becomes
				// December. For January of year Y this gives December 1 of Y-1.
				if(month.get(Calendar.MONTH)== month.getActualMinimum(Calendar.MONTH)) {				
						month.set((month.get(Calendar.YEAR)-1),month.getActualMaximum(Calendar.MONTH),1);
				} else {
						month.set(Calendar.MONTH,month.get(Calendar.MONTH)-1);
				}
				refreshCalendar();
			}
		});

		TextView next = (TextView) myView.findViewById(R.id.next);
		// Moves forward one month, mirroring the previous button.
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(lastView != null)
				{
					lastView.findViewById(R.id.item).setBackgroundResource(R.drawable.border);
					lastView.findViewById(R.id.item).setPadding(8, 8, 8, 8);
					lastView = null;
				}
				if(adapter.todaysView != null)
				{	
					adapter.todaysView.findViewById(R.id.item).setBackgroundResource(R.drawable.border);
					adapter.todaysView.findViewById(R.id.item).setPadding(8, 8, 8, 8);
					adapter.todaysView = null;
				}	
								
				if(mCardView != null && mCardView.getVisibility() == View.VISIBLE){
					LinearLayout mProgress = (LinearLayout) myView.findViewById(R.id.progressContainer);
					TextView mText = (TextView) myView.findViewById(R.id.LoadingText);
					mText.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.VISIBLE);
					mCardView.setVisibility(View.GONE);
					mCardView.clearCards();
				}
				
				// December wraps to January 1 of the next year.
				if(month.get(Calendar.MONTH)== month.getActualMaximum(Calendar.MONTH)) {				
						month.set((month.get(Calendar.YEAR)+1),month.getActualMinimum(Calendar.MONTH),1);
				} else {
						month.set(Calendar.MONTH,month.get(Calendar.MONTH)+1);
				}
				refreshCalendar();
			}
		});

		// Selecting a day highlights its cell, remembers it in lastView and requests that day's
		// clips.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(lastView != null)
				{
					lastView.findViewById(R.id.item).setBackgroundResource(R.drawable.border);
					lastView.findViewById(R.id.item).setPadding(8, 8, 8, 8);
				}
				
				if(mCardView != null && mCardView.getVisibility() == View.VISIBLE){
					LinearLayout mProgress = (LinearLayout) myView.findViewById(R.id.progressContainer);
					TextView mText = (TextView) myView.findViewById(R.id.LoadingText);
					mText.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.VISIBLE);
					mCardView.setVisibility(View.GONE);
				}
				
				if(adapter.todaysView != null)
				{	
					// The highlight is reset on todaysView itself here, while the month buttons
					// reset its child item view.
					adapter.todaysView.setBackgroundResource(R.drawable.border);
					adapter.todaysView.setPadding(8, 8, 8, 8);
				}				
				
				LinearLayout item = (LinearLayout) v.findViewById(R.id.item);
				item.setBackgroundResource(R.drawable.border_selected);
				item.setPadding(8, 8, 8, 8);
				
				lastView = v;
				
				TextView date = (TextView) v.findViewById(R.id.date);
				
				// The instanceof test is false for null, so cells without a date view are skipped,
				// and blank padding cells carry empty text. A single digit such as "7" becomes
				// "07".
				if(date instanceof TextView && !date.getText().equals("")) {
					String day = date.getText().toString();
					if(day.length()==1) day = "0" + day;
					dayHolder = day;
					getClipsForDay(day);
				}
			}
		});
		// First load of the month marks for the current month.
		refreshCalendar();
		
		
		setHasOptionsMenu(true);
		
		return thaView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Repeats the color and title setup from onCreateView so the title is restored when the
		// fragment comes back into view.
		int red = Color.red(myCameraColor); 
		int green = Color.green(myCameraColor); 
		int blue = Color.blue(myCameraColor);
		
		theCameraColor = Color.rgb(blue, green, red);
		
		double grayscale = 0.299 * red + 0.587 * green + 0.114 * blue;
		
		if (grayscale < 128) ((BlueIrisActivity) getActivity()).changeTitle(myCamera + " Clips", false);
		else ((BlueIrisActivity) getActivity()).changeTitle(myCamera + " Clips", true);
		
		if(((BlueIrisActivity) getActivity()).isTwoPane())((BlueIrisActivity) getActivity()).toggleHideButton(true);
		
		// Keeps the toggle item's icon and title in step with alerts mode after resuming.
		if(showAlerts) {
			myItem2.setIcon(R.drawable.icon_calendar_blue);
			myItem2.setTitle(getString(R.string.clips));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels pending requests so their onPostExecute does not update views of a paused
		// fragment; the open delete dialog is dismissed as well.
		if(CallJSON != null) CallJSON.cancel(true);
		if(CallJSON2 != null) CallJSON2.cancel(true);
		if(net_error != null && net_error.isShowing()) net_error.dismiss();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Fails fast if the host cannot receive clip selections, which the two-pane branch of
			// the tap handler relies on.
			clipSelectedListener = (OnClipSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnClipSelectedListener");
		}
	}
	
	/**
	 * Requests the clips or alerts of one day in the shown month. The day string may be
	 * zero-padded; start is that day's midnight and end is the next day's midnight, both in epoch
	 * seconds.
	 */
	public void getClipsForDay(String day) {
				
				if(mCardView != null){
					mCardView.clearCards();
				}
				
				long starttime = 0;
				long endtime = 0;
				Date gmt1 = null;
				// Calendar months are zero-based, so one is added for the MM/dd/yyyy parser.
				int thisMonth = month.get(Calendar.MONTH)+1;
				int nextMonth_Month;
				int nextMonth_Day;
				int nextMonth_Year;
				
				//determines if it's the last day of the month
				if(Integer.parseInt(day) == month.getActualMaximum(Calendar.DATE)){	
					if(month.get(Calendar.MONTH) == month.getActualMaximum(Calendar.MONTH)){
						nextMonth_Month = month.getActualMinimum(Calendar.MONTH) + 1;
						nextMonth_Day = month.getActualMinimum(Calendar.DATE);
						nextMonth_Year = month.get(Calendar.YEAR) + 1;
					}
					else{
						// Plus two: one for the zero-based index and one for the following month.
						// For March (index 2) the end is 4/1.
						nextMonth_Month = month.get(Calendar.MONTH) + 2;
						nextMonth_Day = month.getActualMinimum(Calendar.DATE);
						nextMonth_Year = month.get(Calendar.YEAR);
					}
				}
				else{
					// Any other day ends on the next day of the same month. For "05" in March this
					// gives 3/6.
					nextMonth_Month = month.get(Calendar.MONTH) + 1;
					nextMonth_Day = Integer.parseInt(day) + 1;
					nextMonth_Year = month.get(Calendar.YEAR);
				}
				
				try {
					// Parsed in the device's default time zone, so the bounds are local midnights.
					// parseInt drops a leading zero, e.g. "05" becomes 5.
					gmt1 = new SimpleDateFormat("MM/dd/yyyy").parse(thisMonth+"/"+ (Integer.parseInt(day)) +"/" + month.get(Calendar.YEAR));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
					
				starttime = gmt1.getTime() / 1000L;
				
				Date gmt2 = null;
				try {
					gmt2 = new SimpleDateFormat("MM/dd/yyyy").parse(nextMonth_Month+"/"+nextMonth_Day+"/"+nextMonth_Year);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				endtime = gmt2.getTime() / 1000L;
				
				JSONObject request = new JSONObject();
				
				try { 
					if(showAlerts) request.put("cmd","alertlist");
					else request.put("cmd","cliplist"); 
					request.put("startdate", starttime); 
					request.put("enddate", endtime);
					request.put("camera", myCameraISO);
					// The false flag makes CallJSON treat the reply as a day list and turn it into
					// cards.
					request.put("monthView", false);
				} catch(Exception e) { e.printStackTrace(); }
								
				CallJSON = new CallJSON();
				try {
					// From Honeycomb onward a plain execute runs tasks one after another, so the
					// thread pool lets the day and month requests run side by side.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
					}
					else{
						CallJSON.execute(request);
					}
				}catch (Exception e) {e.printStackTrace();}
		}
		
	 /**
	  * Rebuilds the grid for the shown month and requests the whole month's entries, whose days
	  * then get marked through items.
	  */
	 public void refreshCalendar() {
	        TextView title  = (TextView) myView.findViewById(R.id.title);
	        
	        adapter.refreshDays();
	        adapter.notifyDataSetChanged();
	        
	        long starttime = 0;
	        long endtime = 0;
	        Date gmt1 = null;
	        int nextMonth_Month;
	        int nextMonth_Year;
	        
	        // nextMonth_Month stays zero-based here; December wraps to January (0) of the next
	        // year.
	        if(month.get(Calendar.MONTH)== month.getActualMaximum(Calendar.MONTH)) {				
				nextMonth_Month = month.getActualMinimum(Calendar.MONTH);
	            nextMonth_Year = month.get(Calendar.YEAR)+1;
			} else {
				nextMonth_Month = month.get(Calendar.MONTH) + 1;
				nextMonth_Year = month.get(Calendar.YEAR);
			}
	        
	        try {
				// The addition happens before the string concatenation, so March (index 2) yields
				// "3/1/Y".
				gmt1 = new SimpleDateFormat("MM/dd/yyyy").parse(month.get(Calendar.MONTH)+1+"/1/"+month.get(Calendar.YEAR));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			starttime = gmt1.getTime() / 1000L;
			
			Date gmt2 = null;
			try {
				// Again numeric addition first: for March, nextMonth_Month is 3 and the end bound
				// is 4/1/Y, so the range covers the whole month.
				gmt2 = new SimpleDateFormat("MM/dd/yyyy").parse(nextMonth_Month+1+"/1/"+nextMonth_Year);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			
			endtime = gmt2.getTime() / 1000L;
			Log.d("V1", ""+starttime);
			Log.d("V1", ""+endtime);
			
			JSONObject request = new JSONObject();
			try {
					if(showAlerts) request.put("cmd","alertlist");
					else request.put("cmd","cliplist");
					request.put("startdate", starttime);
					request.put("enddate", endtime);
					request.put("camera", myCameraISO);
					// The true flag makes CallJSON add day numbers to items instead of building
					// cards.
					request.put("monthView", true);
				} catch(Exception e) { e.printStackTrace(); }
					
				CallJSON = new CallJSON();
				try {																						
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
					}
					else{
						CallJSON.execute(request);
					}
				}catch (Exception e) {e.printStackTrace();}
			
	         title.setText(DateFormat.format("MMMM yyyy", month));
	 }
	 

	 /**
	  * Moves month to today and loads today's list. The date is written out as year-month-day,
	  * with the month kept zero-based as Calendar.set expects, then split back into numbers.
	  */
	 public void onNewIntent(Intent intent) {
		  Calendar c = Calendar.getInstance();
		  String date_ = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH)+ "-" + c.get(Calendar.DAY_OF_MONTH);
		  String[] dateArr = date_.split("-");
		  month.set(Integer.parseInt(dateArr[0]), Integer.parseInt(dateArr[1]), Integer.parseInt(dateArr[2]));
		  // Today's day is stored without padding, e.g. "7"; getClipsForDay accepts either form.
		  dayHolder = ""+c.get(Calendar.DAY_OF_MONTH);
		  getClipsForDay(""+c.get(Calendar.DAY_OF_MONTH));
	 }
	 
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
	 }
	 
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		
		// Item id 1 jumps to today; its handling is in onOptionsItemSelected.
		MenuItem myItem = menu.add(Menu.NONE, 1, Menu.FIRST, getString(R.string.today))
		.setIcon(R.drawable.clock);
		MenuItemCompat.setShowAsAction(myItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		// Item id 2 toggles between clips and alerts, and its label names the mode it would switch
		// to.
		if(showAlerts) {
			myItem2 = menu.add(Menu.NONE, 2, 2, getString(R.string.clips))
					.setIcon(R.drawable.icon_calendar_blue);
			MenuItemCompat.setShowAsAction(myItem2, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		else {
			myItem2 = menu.add(Menu.NONE, 2, 2, getString(R.string.alerts2))
					.setIcon(R.drawable.alert_mini);
			MenuItemCompat.setShowAsAction(myItem2, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    //Handle item selection
	    switch (item.getItemId()) {
		    case 1:
				// Today: drops the current selection, moves month to the current year and month,
				// loads today's list and month marks, then highlights today's cell.
				if(lastView != null)
				{
					lastView.findViewById(R.id.item).setBackgroundResource(R.drawable.border);
					lastView.findViewById(R.id.item).setPadding(8, 8, 8, 8);
					lastView = null;
				}
				
				Calendar c = Calendar.getInstance();
				// Only year and month are set; the day of month in month stays whatever it was.
				month.set(Calendar.YEAR, c.get(Calendar.YEAR));
				month.set(Calendar.MONTH, c.get(Calendar.MONTH));
				
				dayHolder = ""+c.get(Calendar.DAY_OF_MONTH);
				getClipsForDay(""+c.get(Calendar.DAY_OF_MONTH));
				
				refreshCalendar();
				
				// todaysView is the adapter's cell for today; whether it is set at this point
				// depends on CalendarAdapter.
				if(adapter.todaysView != null)
				{	
					adapter.todaysView.setBackgroundResource(R.drawable.border_selected);
					adapter.todaysView.setPadding(8, 8, 8, 8);
				}
	
				
				break;
				
		    
		    case 2:
		    	// Toggling modes hides the cards behind the spinner until the new list arrives.
		    	if(mCardView != null && mCardView.getVisibility() == View.VISIBLE){
					LinearLayout mProgress = (LinearLayout) myView.findViewById(R.id.progressContainer);
					TextView mText = (TextView) myView.findViewById(R.id.LoadingText);
					mText.setVisibility(View.VISIBLE);
					mProgress.setVisibility(View.VISIBLE);
					mCardView.setVisibility(View.GONE);
	
				}	

				showAlerts = !showAlerts;
				
				if(showAlerts) {
					myItem2.setIcon(R.drawable.icon_calendar_blue);
					myItem2.setTitle(getString(R.string.clips));
				}
				else {
					myItem2.setIcon(R.drawable.alert_mini);
					myItem2.setTitle(getString(R.string.alerts2));
				}
				
				// Reloads the same day and month with the command for the new mode.
				getClipsForDay(dayHolder);
				refreshCalendar();
				break;

	        case android.R.id.home:
	        	// The home button opens or closes the sliding menu only when sliding is enabled.
	        	if (((SlidingFragmentActivity) getActivity()).getSlidingMenu().isSlidingEnabled()) ((SlidingFragmentActivity) getActivity()).toggle();
				break;
	    
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}

	
	@Override
	public void onDestroy() {		
		// Drops the task references; running tasks are not cancelled here, as onPause already does
		// that.
		if(CallJSON != null) CallJSON = null;
		if(CallJSON2 != null) CallJSON2 = null;
		super.onDestroy();
	
	}
	
	/**
	 * Reloads the list for the selected day, or for today when nothing is selected. The no button
	 * of the delete dialog and swipes while hidden use it to bring back the swiped card.
	 */
	public void doYoThang(){
		if(lastView == null){
			Calendar c = Calendar.getInstance();
			dayHolder = ""+c.get(Calendar.DAY_OF_MONTH);
			getClipsForDay(""+c.get(Calendar.DAY_OF_MONTH));
		}
		else{
			TextView date = (TextView) lastView.findViewById(R.id.date);
			
			if(date instanceof TextView && !date.getText().equals("")) {
				String day = date.getText().toString();
				if(day.length()==1) day = "0" + day;
				dayHolder = day;
				getClipsForDay(day);
			}
		}
	}
	
	/**
	 * Handles only type 1, a delete of the clip or alert at path; other types do nothing.
	 */
	private void areYouSureDialog(int type, final String path)
	{	
		
		if(type == 1)
		{
			final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final SharedPreferences.Editor editor = app_preferences.edit();
			
			// The confirm_delete preference (default true) decides between asking first and
			// deleting at once.
			if(app_preferences.getBoolean("confirm_delete", true))
			{
				View checkBoxView = View.inflate(getActivity(), R.layout.checkbox_dialog, null);
				CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                // Ticking "don't ask" stores confirm_delete as false, so later swipes
		                // delete without this dialog.
		                editor.putBoolean("confirm_delete",!isChecked);
		                editor.commit();
		            }
		        });
				checkBox.setText(getString(R.string.dont_ask));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			 	.setTitle(getString(R.string.are_you_sure_title))
			 	.setView(checkBoxView)
			 	.setCancelable(false)
			 	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			 		@Override
			        public void onClick(DialogInterface dialog, int which) {
								// The delete request is not cancellable and carries the session
								// and the item path; with no monthView key, CallJSON handles its
								// reply as a day list.
								JSONObject request = new JSONObject();
								try {
									if(showAlerts) request.put("cmd","delalert");
									else request.put("cmd","delclip");
									request.put("session",application.getCurrentSession()); 
									request.put("path",path);
								} catch(Exception e) { }

								CallJSON = new CallJSON();
									 							 
								try
								{
									if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
										CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
									}
									else{
										CallJSON.execute(request);
									}
								}catch (Exception e){}
						}
			 		})
			 	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			 		@Override
			        public void onClick(DialogInterface dialog, int which) {
			 			dialog.dismiss();
			 			doYoThang();
			 		}	
				});
				
				if(showAlerts) builder.setMessage(getString(R.string.are_you_sure_body_delete_alert));
		 		else builder.setMessage(getString(R.string.are_you_sure_body_delete_clip));
				
				// Kept in net_error so onPause can dismiss it and OnSwipey can avoid opening a
				// second dialog.
				net_error = builder.create();		
			 	net_error.show();
			}
			else {
				JSONObject request = new JSONObject();
				try {
					if(showAlerts) request.put("cmd","delalert");
					else request.put("cmd","delclip");
					request.put("session",application.getCurrentSession()); 
					request.put("path",path);
				} catch(Exception e) { }

				CallJSON = new CallJSON();
					 							 
				try
				{
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
					}
					else{
						CallJSON.execute(request);
					}
				} catch(Exception e) {}
			}
		}

	}
	
	
	/**
	 * Swipe handler for one card, bound to the path of the clip or alert shown on it.
	 */
	public class OnSwipey implements Card.OnCardSwiped{
		
		String path;
		
		public OnSwipey(String mypath){
			this.path = mypath;
		}

		@Override
		public void onCardSwiped(Card card, View layout) {
			Log.d("V1", "on card swiped");
			// The dialog is only shown while the fragment is visible and no other one is open;
			// otherwise the day is reloaded so the card reappears.
			if(CameraClipsCalendarFragment.this.isVisible())
			{
				if(net_error == null || !net_error.isShowing()) areYouSureDialog(1, path);
			}
			else 
			{
				doYoThang();
				Log.d("V1", "tried to open dialog but not vsible");
			}
		}
	}
	
	 /**
	  * Tap handler for one card; index is the card's position in the day's list and is passed as
	  * clipNumber for clips.
	  */
	 public class MyLovelyOnClickListener implements View.OnClickListener{

			int index;
			JSONObject myObject;
			
			public MyLovelyOnClickListener(int myindex, JSONObject object){
				this.index = myindex;
				this.myObject = object;
			}
			
			@Override
			public void onClick(View v) {
				if(getActivity() instanceof BlueIrisActivity){
					
					try {
						Log.d("V1", "clip path=" + myObject.getString("path"));
						// Paths ending in .mp4 open in an external player; all others open in
						// CameraPreviewFragment.
						if(myObject.getString("path").endsWith(".mp4"))
						{
							((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);
							
							String newVideoPath = myObject.getString("path");
							// The path is URL-encoded and the session goes into the query string;
							// the log line below cuts the URL off before the session.
							String URL = application.getHTTPProtocol() + application.getCurrentIP() + "/clips/" +
									URLEncoder.encode(newVideoPath,"UTF-8") + "?session=" + application.getCurrentSession();
							Log.d("V1", "clip url=" + URL.substring(0, URL.indexOf("?session=")));
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(URL), "video/mp4");
							startActivity(intent);
						}
						else
						{
							Fragment newContent = new CameraPreviewFragment();
							Bundle args = new Bundle();
							// Alerts pass their own fields, jpeg, date, clip and offset; clips
							// pass the day as month and day strings plus the list index. A missing
							// key throws and is caught below, so nothing opens.
							if(showAlerts) {
								args.putString("camera", myObject.getString("camera"));
								args.putString("cameraPath", myObject.getString("path"));
								args.putString("type", "alerts");
								args.putBoolean("enabled", true);
								args.putBoolean("fromClipList", true);
								args.putInt("cameraColor", myCameraColor);
								args.putInt("cameracolor_TwoPane", theCameraColor);
								args.putString("fromClips", myCamera);
								args.putString("cameraJpeg", myObject.getString("path")); 
								args.putString("cameraDate", myObject.getString("date")); 
								args.putString("cameraClip", myObject.getString("clip")); 
								args.putInt("offset", myObject.getInt("offset"));
							}
							else {
								args.putString("camera", myObject.getString("camera"));
								args.putString("cameraPath", myObject.getString("path"));
								args.putString("type", "clips");
								args.putBoolean("enabled", true);
								args.putBoolean("fromClipList", true);
								args.putInt("cameraColor", myCameraColor);
								args.putInt("cameracolor_TwoPane", theCameraColor);
								args.putString("fromClips", myCamera);
								args.putString("cardMonth", application.getDate(myObject.getLong("date")*1000, "MM")); 
								args.putString("cardDay", application.getDate(myObject.getLong("date")*1000, "dd")); 
								args.putInt("clipNumber", index);
							}
							
							// Records the clip's month and day in the application state from the
							// server's epoch seconds.
							application.setClipCalendar(application.getDate(myObject.getLong("date")*1000, "MM"), application.getDate(myObject.getLong("date")*1000, "dd"));
							newContent.setArguments(args);
							
							BlueIrisActivity bia = ((BlueIrisActivity)getActivity());
							
							bia.setDTF();
														
							// Two-pane layouts show the preview beside the calendar through the
							// host; single-pane layouts swap the calendar fragment, found by its
							// tag, for the preview.
							if(bia.isTwoPane())
							{
								clipSelectedListener.onClipSelected(args);
							}
							else
							{
								CameraClipsCalendarFragment camera_clips = (CameraClipsCalendarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("camera_clips");					
								bia.switchContent_Hide(camera_clips, newContent, true, 2, "camera_preview");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
			
		}
	    
	    /**
	     * Long press flips a card's flag. The update is sent in the background and the card is
	     * redrawn at once, without waiting for the reply.
	     */
	    public class MyLovelyOnLongClickListener implements View.OnLongClickListener{
			
			MyClipCard myCard;
			
			public MyLovelyOnLongClickListener(MyClipCard myCard){
				this.myCard = myCard;
			}

			@Override
			public boolean onLongClick(View v) {
				if(getActivity() instanceof BlueIrisActivity){
					JSONObject request = new JSONObject();

					try {  request.put("cmd","update"); request.put("session",application.getCurrentSession()); request.put("path",myCard.getJpeg());
					// toggleFlag gives the new flag value to send; doFlagSwitch below changes the
					// card's display.
					request.put("flags",myCard.toggleFlag()); } catch(Exception e) { }
										
					CallJSON2 = new CallJSON2();
					try{
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
							CallJSON2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
						}
						else{
							CallJSON2.execute(request);
						}
					} catch(Exception e) {}
					
					myCard.doFlagSwitch();
				}
				// Returning true consumes the long press, so the card's click handler does not
				// also fire.
				return true;
			}
		}
	    
	    
	    
	    /**
	     * Sends a request with the current session and returns the reply; no onPostExecute is
	     * defined, so the reply is dropped.
	     */
	    private class CallJSON2 extends AsyncTask<JSONObject, Void, JSONObject> { 		
			
			@Override
			protected JSONObject doInBackground(JSONObject... args) 
			{	
				try { args[0].put("session",application.getCurrentSession()); } catch(Exception e) { }
				return application.connectJSON(args[0]);
			}
		}
	    
		/**
		 * Runs list and delete requests. The monthView flag is taken off before sending and put
		 * back on the reply so onPostExecute knows how to use it.
		 */
		private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> { 
						
			@Override
			protected JSONObject doInBackground(JSONObject... args) 
			{	
				
				Boolean monthView = false;
				try { 
					
					// The flag is removed before sending, so only the server fields go out. It
					// stays false when the key is absent.
					if(args[0].has("monthView")) {
						monthView = (Boolean) args[0].get("monthView");
						args[0].remove("monthView");
					}
					
					args[0].remove("monthView");
					
					// The session is added at run time, so the newest session is used even if the
					// request was built earlier.
					args[0].put("session",application.getCurrentSession());
				} catch(Exception e) { e.printStackTrace(); }
									
				JSONObject result = application.connectJSON(args[0]);

				try {
					// Non-month replies are also stored in the application as the day's clips. A
					// null reply makes the put throw, and that exception is swallowed.
					if(!monthView) application.setDaysClips(result);
					result.put("monthView", monthView);
				} catch(Exception e) { }
				
				return result;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				
				if(result != null)
				{
			
					try {
						Boolean monthView = (Boolean) result.get("monthView");
							
						if(result.has("data"))
						{	
							JSONArray clipList = result.getJSONArray("data");
							for(int i=0; i < clipList.length(); i++)
							{
								JSONObject clipObject = clipList.getJSONObject(i);
								
								// Month replies only yield day numbers for the grid marks; day
								// replies become cards with tap, long-press and swipe handlers.
								if(monthView) {
									application.getDate(clipObject.getLong("date")*1000, "MM/dd/yyyy HH:mm");
									
									if(!DateFormat.is24HourFormat(getActivity()))
									{
										String thisDate = application.getDate(clipObject.getLong("date")*1000, "MM/dd/yyyy hh:mm aaa");
										String[] dateArr = thisDate.split("/");
										
										// The day is taken from a date string formatted to match
										// the device's 12- or 24-hour setting, and the same
										// pattern is used to read it back.
										items.add("" + application.getDay(thisDate, "MM/dd/yyyy hh:mm aaa"));
									}
									else
									{
										String thisDate = application.getDate(clipObject.getLong("date")*1000, "MM/dd/yyyy kk:mm");
										String[] dateArr = thisDate.split("/");
										
										items.add("" + application.getDay(thisDate, "MM/dd/yyyy kk:mm"));
									}
								}
								else {								
									MyClipCard myCard = new MyClipCard(application, clipObject, getActivity(), downloader, mCardView);
									mCardView.addCard(myCard);
									
									myCard.setOnClickListener(new MyLovelyOnClickListener(i, clipObject));
									myCard.setOnLongClickListener(new MyLovelyOnLongClickListener(myCard));
									myCard.setOnCardSwipedListener(new OnSwipey(clipObject.getString("path")));
								}
							}
						}
						
						// Cards and grid marks are redrawn, and the spinner is swapped for the
						// card list if it was showing.
						mCardView.refresh();	
	        			
	        			adapter.setItems(items);
	        			adapter.notifyDataSetChanged();
	        			if(mCardView.getVisibility() == View.GONE){
							LinearLayout mProgress = (LinearLayout) myView.findViewById(R.id.progressContainer);
							TextView mText = (TextView) myView.findViewById(R.id.LoadingText);
							mText.setVisibility(View.GONE);
							mProgress.setVisibility(View.GONE);
							mCardView.setVisibility(View.VISIBLE);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				// No reply (network error): the progress view is hidden all the same.
				else if(mCardView.getVisibility() == View.GONE){
					myView.findViewById(R.id.progressContainer).setVisibility(View.GONE);
					myView.findViewById(R.id.LoadingText).setVisibility(View.GONE);
					mCardView.setVisibility(View.VISIBLE);
				}
			}
		}
}
