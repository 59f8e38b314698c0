/*
 * Checks the display dialog: choosing a theme and battery saver stores both in the display
 * preferences, recolours the top bar and status bar, and sends the choice to the page as dataset
 * values. choose opens the dialog through ActivityAction 5, sets the radio group and checkbox,
 * confirms with the positive button, and idles the looper. With battery saver chosen, turning on
 * system power-save mode switches a light choice to dark.
 */
package com.alpharapid.staff;

import static com.alpharapid.staff.Pages.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private static int topBarColor(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.top_bar).getBackground()).getColor();
    }

    private static AlertDialog choose(MainActivity activity, int themeButton, boolean saver) {
        new androidx.activity.ActivityAction(activity, 5).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup themes = dialog.findViewById(R.id.theme_group);
        // -1 clears the radio group, so no theme is checked.
        if (themeButton == -1) {
            themes.clearCheck();
        } else {
            themes.check(themeButton);
        }
        ((CheckBox) dialog.findViewById(R.id.battery_saver)).setChecked(saver);
        // The positive button saves the choice, and idling runs the posted work, including the
        // script sent to the page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        return dialog;
    }

    @Test
    public void themeAndBatterySaverAreStoredAndApplied() {
        MainActivity activity = Pages.start();
        Pages.open(activity, APP + "index.php");
        assertEquals(MainActivity.tealColor, topBarColor(activity));
        choose(activity, R.id.theme_dark, false);
        // The dark choice is stored as 2 under display_theme.
        assertEquals(2, activity.getSharedPreferences("display", 0).getInt("display_theme", -1));
        assertEquals(0xFF0B3B37, topBarColor(activity));
        assertEquals(0xFF0B3B37, activity.getWindow().getStatusBarColor());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("d.dataset.appTheme='dark'"));
        choose(activity, R.id.theme_light, true);
        assertEquals(MainActivity.tealColor, topBarColor(activity));
        assertTrue(activity.buildAppearanceScript().contains("appTheme='light';d.dataset.batterySaver='false'"));
        // Reopening the dialog presets the stored light theme with battery saver checked.
        new androidx.activity.ActivityAction(activity, 5).run();
        AlertDialog preset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(R.id.theme_light, ((RadioGroup) preset.findViewById(R.id.theme_group)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) preset.findViewById(R.id.battery_saver)).isChecked());
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // The power-save broadcast alone turns the bar dark, because battery saver was chosen.
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        Pages.idle();
        assertEquals(0xFF0B3B37, topBarColor(activity));
        assertTrue(activity.buildAppearanceScript().contains("appTheme='dark';d.dataset.batterySaver='true'"));
        choose(activity, R.id.theme_system, false);
        assertEquals(MainActivity.tealColor, topBarColor(activity));
        choose(activity, -1, false);
        // With no theme checked, 1 is stored and battery saver is saved as false.
        assertEquals(1, activity.getSharedPreferences("display", 0).getInt("display_theme", -1));
        assertFalse(activity.getSharedPreferences("display", 0).getBoolean("battery_saver", true));
    }
}
