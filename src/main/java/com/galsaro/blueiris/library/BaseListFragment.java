/*
 * Base list fragment that, once created, stores the hosting activity's application, cast to
 * BlueIris, for subclasses to use.
 */
package com.galsaro.blueiris.library;

import android.os.Bundle;
import androidx.fragment.app.ListFragment;

public class BaseListFragment extends ListFragment {
	protected BlueIris application;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (BlueIris) getActivity().getApplication();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
