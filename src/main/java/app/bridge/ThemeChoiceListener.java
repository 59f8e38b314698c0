/*
 * Runs when the display dialog is confirmed: it turns the checked radio button into a theme value,
 * saves that value and the battery-saver box state, then asks the activity to redraw.
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.alpharapid.staff.MainActivity;

/** Stores the display dialog's theme choice and battery-saver setting, then reapplies the appearance. */
public final class ThemeChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final RadioGroup themeGroup;
    public final SharedPreferences prefs;
    public final int[] themeValues;
    public final CheckBox batterySaverBox;

    public ThemeChoiceListener(MainActivity activity, RadioGroup themeGroup, SharedPreferences prefs,
                        int[] themeValues, CheckBox batterySaverBox) {
        this.activity = activity;
        this.themeGroup = themeGroup;
        this.prefs = prefs;
        this.themeValues = themeValues;
        this.batterySaverBox = batterySaverBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With nothing checked the id is -1, findViewById returns null and indexOfChild gives -1.
        // Otherwise the button's position indexes themeValues, so the third child stores
        // themeValues[2].
        int index = themeGroup.indexOfChild(themeGroup.findViewById(themeGroup.getCheckedRadioButtonId()));
        // No checked button falls back to theme value 1.
        prefs.edit().putInt("display_theme", index < 0 ? 1 : themeValues[index])
                .putBoolean("battery_saver", batterySaverBox.isChecked()).apply();
        // Runs after apply(), which updates the in-memory preferences at once, so applyAppearance
        // already reads the new values.
        activity.applyAppearance();
    }
}
