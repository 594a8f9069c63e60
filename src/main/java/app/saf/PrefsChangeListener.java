package app.saf;

import android.content.SharedPreferences;
import android.os.Handler;

import com.Evdenia.MainActivity;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MainActivity activity;

    public PrefsChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Debounces preference changes: a pending refresh is replaced and only
     * scheduled again while the activity is resumed.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        MainActivity instance = this.activity;
        Handler handler = instance.handler;
        handler.removeCallbacks(instance.importRetryAction);
        // The 80 ms delay folds a burst of changes into one run. While not resumed, the pending
        // run is only cancelled.
        if (instance.resumed) handler.postDelayed(instance.importRetryAction, 80L);
    }
}
