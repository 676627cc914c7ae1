package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

/** In a JVM of its own (surefire does not reuse forks): a night mode change recreates every live activity. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    @Test
    public void theThemeDialogStoresAndAppliesTheChoiceAndTheStartAppliesTheStoredOne() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.drawer(activity, R.id.nav_theme);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Before any choice, the first option is the checked one.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgCheck1).getVisibility());
        // Picking the second option must both store "dark" and switch the default night mode at
        // once.
        dialog.findViewById(R.id.ll_action_theme2).performClick();
        assertEquals("dark", AppUtils.getPreference(RuntimeEnvironment.getApplication(), "themePref", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        try {
            // The night mode recreates the activity; Robolectric then replays a second relaunch of
            // the destroyed one, which a device merges with the first.
            Host.pumpUntil(() -> false, 100);
        } catch (IllegalArgumentException replayedRelaunch) {
        }
        // A new activity reads the stored choice afresh, so the second option must now show
        // checked and the first hidden.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.drawer(activity, R.id.nav_theme);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgCheck2).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.imgCheck1).getVisibility());

        // Running the application's onCreate again acts as a new start, which must apply the
        // stored "light".
        Common app = (Common) RuntimeEnvironment.getApplication();
        AppUtils.putPreference(app, "themePref", "light");
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

}
