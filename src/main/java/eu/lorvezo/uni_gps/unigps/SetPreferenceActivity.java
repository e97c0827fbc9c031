package eu.lorvezo.uni_gps.unigps;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Einstellungen: Zahlenformat, Benutzername, Passwort und Kennung für den Upload
public class SetPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
