/*
 * Helpers that drive MainActivity under Robolectric the way a user would. Each one waits for the
 * app's background work to reach the screen by pumping the main looper through Host.pumpUntil.
 * openStations builds on shownList to reach a station list, and play expects that list to be laid
 * out already, so tests call them in that order. Every wait has a time limit: shownList and drawer
 * go on when it runs out, while play fails its assertion.
 */
package com.galronor.radioonlineworld;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.service.MusicService;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** What a user does on the screens, shared by the tests. */
class Ui {
    /**
     * The view is looked up anew on each poll, so a list not yet in the layout counts as not
     * shown. After 10 s without rows it still returns whatever view holds the id, possibly null.
     */
    static RecyclerView shownList(MainActivity activity, int id) throws Exception {
        Host.pumpUntil(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getChildCount() > 0;
        }, 10000);
        return activity.findViewById(id);
    }

    /** Starts the app and opens the stations of its second country, Vietnam. */
    static MainActivity openStations() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1 is the second country in the order the server sends them. getChildAt only sees
        // rows that are laid out, which shownList has waited for.
        shownList(activity, R.id.rvCountry).getChildAt(1).performClick();
        shownList(activity, R.id.rvStation);
        return activity;
    }

    /**
     * row indexes laid-out rows of rvStation, so the list must be on screen. The 20 s wait also
     * lets Host.pumpUntil start the MusicService that the click asks for, since nothing else
     * creates it here.
     */
    static MusicService play(MainActivity activity, int row) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.rvStation)).getChildAt(row).performClick();
        Common app = (Common) RuntimeEnvironment.getApplication();
        assertTrue(Host.pumpUntil(() -> app.getMusicService() != null && app.getMusicService().isPlayerPlaying(), 20000));
        return app.getMusicService();
    }

    /**
     * Grants both storage permissions and reports external storage as mounted, so code that checks
     * either finds a usable device.
     */
    static void grantStorage(Common app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static void drawer(MainActivity activity, int item) throws Exception {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // There is no condition to wait for, so a condition that is always false makes pumpUntil
        // run the looper for the full 200 ms.
        Host.pumpUntil(() -> false, 200);
    }

    static String toastText() {
        // Relies on the toast carrying the standard text view with its message TextView, as
        // DeviceToast's makeText gives it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }
}
