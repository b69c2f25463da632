/*
 * Launched for a home-screen widget, it asks WidgetProvider to update that widget, then closes
 * without showing anything. The widget id comes from the launching intent.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

public class WidgetActivity extends Activity{
	
	protected BlueIris application;

	private ImageView screenShot;

	private int widgetId = 0;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//to activate the widget
		Intent i = new Intent(this, WidgetProvider.class);
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// If there are extras but no id, this is INVALID_APPWIDGET_ID; if there are no extras,
			// it stays 0. Either way it is sent as a one-element id array.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if(BlueIris.DEBUG_WIDGET) Log.d("V1","Widget Activity ID = "+widgetId);

		int[] ids = {widgetId};
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(i);	
		
		finish();
	}

}
