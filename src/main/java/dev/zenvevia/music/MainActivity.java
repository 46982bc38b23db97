package dev.zenvevia.music;

import android.app.Activity;
import android.os.Bundle;

/** The launcher: looks for a newer release of the app each time it is created. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Updater.check(this, getString(R.string.origin));
    }
}
