/*
 * Shows a bundled HTML page from the app's assets in a WebView that is itself the fragment's view.
 * The pageId and fromHelp arguments choose the page. With fromHelp set, ids 0 to 6 pick a help
 * topic. Otherwise 0 is the change list, 1 the about page and any other id the licenses.
 */
package com.galsaro.blueiris.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebFragment extends BaseFragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(getActivity() instanceof BlueIrisActivity){
			BlueIrisActivity bia = (BlueIrisActivity)getActivity();
			// The side menu is shown only when a session exists, so these pages can be opened
			// before logging in without it.
			if(application.getCurrentSession() != null){
				bia.showMenu();
			}else{
				bia.hideMenu();
			}
		}
		
		
		// Arguments must be set. When a key is absent, pageId defaults to 0 and fromHelp to false.
		Bundle extras = getArguments();
		int pageId = extras.getInt("pageId");
		Boolean fromHelp = extras.getBoolean("fromHelp");
		
		WebView webview = new WebView(getActivity());
		// With a WebViewClient set, followed links load in this view instead of in an external
		// browser.
		webview.setWebViewClient(new WebViewClient());
		WebSettings websettings = webview.getSettings();
		websettings.setBuiltInZoomControls(true);
		websettings.setSupportZoom(true);
		websettings.setDefaultZoom( WebSettings.ZoomDensity.MEDIUM);
		
		
		if(fromHelp){
			// A help id outside 0 to 6 loads nothing and leaves the view blank.
			switch(pageId){
			case 0:
				webview.loadUrl("file:///android_asset/gettingstarted.html");
				break;
			case 1:
				webview.loadUrl("file:///android_asset/cameras.html");
				break;
			case 2:
				webview.loadUrl("file:///android_asset/alerts.html");
				break;
			case 3:
				webview.loadUrl("file:///android_asset/archive.html");
				break;
			case 4:
				webview.loadUrl("file:///android_asset/options.html");
				break;
			case 5:
				webview.loadUrl("file:///android_asset/remote.html");
				break;
			case 6:
				webview.loadUrl("file:///android_asset/widgets.html");
				break;
			}
		}else{
			if(pageId == 0){
				// JavaScript is enabled for the change list only, and the store flag picks which
				// copy of it loads.
				websettings.setJavaScriptEnabled(true);
				if(application.getIsGooglePlay()){
					webview.loadUrl("file:///android_asset/change.html");
				}else{
					webview.loadUrl("file:///android_asset/change_amazon.html");
				}
			}else if(pageId == 1){
				webview.loadUrl("file:///android_asset/about.html");
			}else{
				webview.loadUrl("file:///android_asset/licenses.html");
			}
		}
		
		
		
		return webview;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
	}
	
}
