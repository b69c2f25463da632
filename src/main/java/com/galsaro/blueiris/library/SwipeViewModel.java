/*
 * Resets the pauseTime preference to 0 when the view model is cleared, which happens when its
 * owner is finished for good rather than on a configuration change.
 */
package com.galsaro.blueiris.library;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;

public class SwipeViewModel extends AndroidViewModel {
    public SwipeViewModel(Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        Log.d("SwipeViewModel", "onCleared: pause to 0");
        android.content.SharedPreferences.Editor e =  PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
        e.putLong("pauseTime", 0);
        // apply writes to disk in the background, so onCleared doesn't wait for the write.
        e.apply();
        super.onCleared();
    }
}
