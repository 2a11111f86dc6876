/*
 * Shows the app's preference screen, built from an XML resource, and keeps the text-to-speech
 * options consistent with the voice list keyed "ttsvoice". That list works as a master switch:
 * index 0 disables the eleven dependent TTS preferences and labels the list "Disabled", while any
 * other index enables them and labels it "English" (1) or "Deutsch" (2). The same rule runs once
 * in onCreate from the stored value and again from a change listener each time the user picks an
 * entry. A static helper opens the preferences file so other code can read what this screen
 * stores.
 */
package de.dorroza.gmon2;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;

public class settings extends PreferenceActivity {
            
    /**
     * Three consecutive menu item ids starting at Menu.FIRST; each must stay distinct.
     */
    private static final int EINSTELLUNG_BEARBEITEN_ID = Menu.FIRST;
    private static final int ZURUECK_ID                = Menu.FIRST + 1;
    private static final int AMANDO_BEENDEN_ID         = Menu.FIRST + 2;
    
    /**
     * Resolves to the class's simple name, "settings".
     */
    public static final String EINSTELLUNGEN_NAME = settings.class.getSimpleName ();
    
    /** Called when the activity is first created.*/
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before the findPreference calls below, which only find preferences already
        // inflated from this resource.
        addPreferencesFromResource(R.xml.gmon_einstellungen);
        
        ListPreference itemList;
	CheckBoxPreference checkbox1;
	CheckBoxPreference checkbox2;
	CheckBoxPreference checkbox3;
	CheckBoxPreference checkbox4;
	EditTextPreference edittext3;
	CheckBoxPreference checkbox5;
        ListPreference itemList2;
	EditTextPreference edittext1;
	EditTextPreference edittext2;
	CheckBoxPreference checkbox6;
	CheckBoxPreference checkbox7;
        
        itemList = (ListPreference)findPreference("ttsvoice");
	checkbox1 = (CheckBoxPreference)findPreference("chb_tts_welcome");
	checkbox2 = (CheckBoxPreference)findPreference("chb_tts_battery");
	checkbox3 = (CheckBoxPreference)findPreference("chb_tts_open");
	checkbox4 = (CheckBoxPreference)findPreference("chb_tts_war");
	edittext3 = (EditTextPreference)findPreference("ttswar_interval");
	checkbox5 = (CheckBoxPreference)findPreference("chb_tts_handover");
	itemList2 = (ListPreference)findPreference("ttsrxl");
	edittext1 = (EditTextPreference)findPreference("ttsrxl_up");
	edittext2 = (EditTextPreference)findPreference("ttsrxl_low");
	checkbox6 = (CheckBoxPreference)findPreference("chb_tts_2g3g");
	checkbox7 = (CheckBoxPreference)findPreference("chb_tts_lac");
    
	// The stored value itself is parsed as the number, so the entry values must be numeric, and a
	// missing value makes parseInt throw. Example: a stored "2" gives index 2, which enables every
	// option and shows "Deutsch".
	int index = Integer.parseInt(itemList.getValue());
	if (index == 0) {
	    itemList.setSummary("Disabled");
	    checkbox1.setEnabled(false);
	    checkbox2.setEnabled(false);
	    checkbox3.setEnabled(false);
	    checkbox4.setEnabled(false);
	    checkbox5.setEnabled(false);
	    checkbox6.setEnabled(false);
	    checkbox7.setEnabled(false);
	    edittext3.setEnabled(false);
	    itemList2.setEnabled(false);
	    edittext1.setEnabled(false);
	    edittext2.setEnabled(false);
	} else {
	    // Indexes other than 1 and 2 still enable the options but leave the summary as it was.
	    if (index == 1) {
		itemList.setSummary("English");
	    } else if (index == 2) {
		itemList.setSummary("Deutsch");
	    }
	    checkbox1.setEnabled(true);
	    checkbox2.setEnabled(true);
	    checkbox3.setEnabled(true);
	    checkbox4.setEnabled(true);
	    checkbox5.setEnabled(true);
	    checkbox6.setEnabled(true);
	    checkbox7.setEnabled(true);
	    edittext3.setEnabled(true);
	    itemList2.setEnabled(true);
	    edittext1.setEnabled(true);
	    edittext2.setEnabled(true);
	}
    
	// The listener fires before the new value is stored, so it works from newValue rather than
	// itemList.getValue().
	itemList.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
	    @Override
	    public boolean onPreferenceChange(Preference preference,Object newValue){
		String stringValue = newValue.toString();
		ListPreference listPreference = itemList;
		// Unlike onCreate, this uses the position of the value among the list's entry values. The
		// two agree only when the values "0", "1" and "2" sit at positions 0, 1 and 2. A value not
		// in the list gives -1 and takes the enabling branch.
		int index = listPreference.findIndexOfValue(stringValue);
		// Set the summary to reflect the new value.
		if (index == 0) {
			listPreference.setSummary("Disabled");
			checkbox1.setEnabled(false);
			checkbox2.setEnabled(false);
			checkbox3.setEnabled(false);
			checkbox4.setEnabled(false);
			checkbox5.setEnabled(false);
			checkbox6.setEnabled(false);
			checkbox7.setEnabled(false);
			edittext3.setEnabled(false);
			itemList2.setEnabled(false);
			edittext1.setEnabled(false);
			edittext2.setEnabled(false);
		    } else {
			if (index == 1) {
				listPreference.setSummary("English");
			    } else if (index == 2) {
				listPreference.setSummary("Deutsch");
			    }
			checkbox1.setEnabled(true);
			checkbox2.setEnabled(true);
			checkbox3.setEnabled(true);
			checkbox4.setEnabled(true);
			checkbox5.setEnabled(true);
			checkbox6.setEnabled(true);
			checkbox7.setEnabled(true);
			edittext3.setEnabled(true);
			itemList2.setEnabled(true);
			edittext1.setEnabled(true);
			edittext2.setEnabled(true);
		    }
	    // Returning true lets the preference framework save the new value.
	    return true;
	    }
	} );
    }
    
    /**Ermittlung der Anwendungseinstellungen
     */
    public static final SharedPreferences getAnwendungsEinstellungen (
                               final ContextWrapper ctx) {
        
        // "<package>_preferences" is the file the default preference manager writes to, and so the
        // file this screen fills. MODE_PRIVATE limits access to this app.
        return ctx.getSharedPreferences ( 
            ctx.getPackageName () + "_preferences", 
            Activity.MODE_PRIVATE );
    }
}
