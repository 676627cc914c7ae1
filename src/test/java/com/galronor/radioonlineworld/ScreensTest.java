/*
 * Drives the main screens through Robolectric. It covers the recordings list (play, rename, share,
 * delete, search), the station row menu (favourites, pinned shortcuts), the record-folder chooser,
 * the drawer's rate, share and contact links, and a push message that opens a page in
 * WebViewActivity. Recordings are real MP3 files written by Mp3Recorder into the
 * RadioOnlineWorld/MP3 folder, with set modification times so the list order is fixed. Popup items
 * are fired through the popup's listener, and dialog buttons through press, which pumps briefly so
 * any resulting dialog or toast is present. Storage permission is granted before each test.
 */
package com.galronor.radioonlineworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.radioonlineworld.activity.MainActivity;
import com.galronor.radioonlineworld.activity.WebViewActivity;
import com.galronor.radioonlineworld.model.Mp3Recorder;
import com.galronor.radioonlineworld.model.Station;
import com.galronor.radioonlineworld.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends WithServer {
    private Common app;

    @Before
    public void storage() {
        app = (Common) RuntimeEnvironment.getApplication();
        Ui.grantStorage(app);
    }

    /**
     * Opens the popup by clicking the more button, then calls the popup's listener directly with
     * the item of the given id. The menu is never shown and tapped.
     */
    private static void menuItem(View more, int id) {
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /**
     * Clicks a dialog button, then pumps for 100 ms so that a dialog or toast opened by the click
     * is present when the caller reads the latest one.
     */
    private static void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        Host.pumpUntil(() -> false, 100);
    }

    /**
     * Writes a real mono MP3 from 22 chunks of 8192 bytes, which is 90112 samples or about 2.04 s
     * at 44100 Hz. It then sets the modified time so tests control the list order.
     */
    private static File record(File dir, String title, long modified) {
        Mp3Recorder recorder = new Mp3Recorder();
        recorder.start(dir.getPath(), title, 1, 44100);
        byte[] pcm = new byte[8192];
        // Only the odd, high byte of each little-endian sample is set, giving a sine wave whose
        // low byte stays zero.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (Math.sin(i / 30.0) * 40);
        for (int k = 0; k < 22; k++) recorder.encodeChunk(pcm, pcm.length);
        recorder.release();
        // The modified time is set after release, once the encoder has stopped writing the file.
        recorder.outputFile.setLastModified(modified);
        return recorder.outputFile;
    }

    @Test
    public void recordingsAreListedOldestFirstPlayedSearchedRenamedSharedAndDeleted() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "RadioOnlineWorld/MP3");
        // Newer is written first but gets the later timestamp. A list showing Older at the top
        // therefore proves ordering by modification time, not by creation order.
        File newer = record(dir, "Newer", 2_000_000_000_000L);
        File older = record(dir, "Older", 1_000_000_000_000L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.drawer(activity, R.id.nav_redcorded);
        RecyclerView list = Ui.shownList(activity, R.id.rvStation);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Older", ((TextView) list.getChildAt(0).findViewById(R.id.txtStationName)).getText().toString());
        // The size column is shown in kilobytes.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.txtStationSize)).getText().toString().endsWith("KB"));

        list.getChildAt(0).performClick();
        // Clicking a recording plays it. The service may not exist yet, which is why the wait
        // checks for null.
        assertTrue(Host.pumpUntil(() -> app.getMusicService() != null && app.getMusicService().isPlayerPlaying(), 15000));
        Host.pumpUntil(() -> false, 300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controller_play_root).getVisibility());
        // The roughly 2.04 s file from record shows a total time of 0:02.
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.tv_totaltime)).getText().toString());

        // Row 1 is Newer. Its share goes through a chooser whose inner intent carries a content
        // URI with the app's FileProvider authority.
        menuItem(list.getChildAt(1).findViewById(R.id.ivMoreAction), R.id.rec_action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galronor.radioonlineworld.fileprovider", uri.getAuthority());

        menuItem(list.getChildAt(1).findViewById(R.id.ivMoreAction), R.id.rec_action_rename);
        Host.pumpUntil(() -> false, 200);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.txtRename);
        // An empty name is refused with a toast, and the file stays.
        name.setText("");
        // In this rename dialog, the negative button performs the rename.
        press(rename, Dialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.file_name_empty), Ui.toastText());
        assertTrue(newer.exists());

        menuItem(list.getChildAt(1).findViewById(R.id.ivMoreAction), R.id.rec_action_rename);
        Host.pumpUntil(() -> false, 200);
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.txtRename)).setText("Renamed");
        press(rename, Dialog.BUTTON_NEGATIVE);
        // The old file is gone, and a file named exactly Renamed.mp3 takes its place in the same
        // folder.
        assertFalse(newer.exists());
        assertTrue(new File(dir, "Renamed.mp3").exists());
        Host.pumpUntil(() -> false, 2500);
        assertEquals(app.getString(R.string.rename_file_done), Ui.toastText());

        // Row 0 is Older. Deleting it removes the file and the row and shows a toast.
        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.rec_action_delete);
        assertFalse(older.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.action_delete_ok), Ui.toastText());
        // Delete-all empties the folder on disk, and the empty-list label becomes visible.
        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.rec_action_delete_all);
        assertEquals(0, dir.list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoStation).getVisibility());
    }

    @Test
    public void renamingOntoAnExistingRecordingIsRefusedAndASearchFiltersOnSubmitForTheRowMenu() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "RadioOnlineWorld/MP3");
        // Besides the recording for Second, an empty Second.mp3 is created. The folder then holds
        // three files, and renaming First to Second collides with that file.
        File first = record(dir, "First", 1_000_000_000_000L);
        record(dir, "Second", 2_000_000_000_000L);
        new File(dir, "Second.mp3").createNewFile();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.drawer(activity, R.id.nav_redcorded);
        RecyclerView list = Ui.shownList(activity, R.id.rvStation);
        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.rec_action_rename);
        Host.pumpUntil(() -> false, 200);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.txtRename)).setText("Second");
        // The clash gives the file-exists toast, and First is left in place.
        press(rename, Dialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.file_exits), Ui.toastText());
        assertTrue(first.exists());

        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Typing a query without submitting leaves all three rows. Only the submitted query
        // filters, down to the two Second files, so "sec" matches regardless of case.
        search.setQuery("sec", false);
        Host.pumpUntil(() -> false, 300);
        assertEquals(3, list.getAdapter().getItemCount());
        search.setQuery("sec", true);
        Host.pumpUntil(() -> list.getAdapter().getItemCount() == 2, 3000);
        assertEquals(2, list.getAdapter().getItemCount());

        // Share and delete here act on row 0 of the filtered list, which must be a Second file
        // rather than First.
        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.rec_action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shown = ((TextView) list.getChildAt(0).findViewById(R.id.txtStationName)).getText().toString();
        assertEquals(shown, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().contains("Second"));
        // Deleting from the filtered view removes one Second file. First survives, and two files
        // remain on disk.
        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.rec_action_delete);
        assertTrue(first.exists());
        assertEquals(2, dir.list().length);
        assertEquals(1, list.getAdapter().getItemCount());

        // leaving the screen while a rename's reload waits
        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.rec_action_rename);
        Host.pumpUntil(() -> false, 200);
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.txtRename)).setText("Third");
        // Back is pressed right after confirming the rename. After 2.5 s, no dialog is showing and
        // the rename has still happened.
        press(rename, Dialog.BUTTON_NEGATIVE);
        activity.onBackPressed();
        Host.pumpUntil(() -> false, 2500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(dir, "Third.mp3").exists());
    }

    @Test
    public void theStationMenuTogglesAFavouriteSharesReportsAndPinsAShortcutThatPlays() throws Exception {
        MainActivity activity = Ui.openStations();
        RecyclerView list = activity.findViewById(R.id.rvStation);
        View row = list.getChildAt(0);
        // add_favourite toggles. The first call saves Vietnam FM to the stored favourites and
        // shows the favourite icon, and the second call removes it again.
        menuItem(row.findViewById(R.id.ivMoreAction), R.id.add_favourite);
        Host.pumpUntil(() -> false, 200);
        List<Station> favourites = AppUtils.loadFavoriteList(app);
        assertEquals("Vietnam FM", favourites.get(0).getTitle());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivFavorite).getVisibility());
        assertTrue(Ui.toastText().startsWith(app.getString(R.string.add_favourite_menu)));
        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.add_favourite);
        Host.pumpUntil(() -> false, 200);
        assertTrue(AppUtils.loadFavoriteList(app).isEmpty());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ivFavorite).getVisibility());

        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.share_action);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the install_app string, which ends in a colon and a space, followed
        // directly by an https link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.install_app) + "https://"));
        assertTrue(app.getString(R.string.install_app).endsWith(": "));
        menuItem(list.getChildAt(0).findViewById(R.id.ivMoreAction), R.id.report_station);
        // Reporting a station is acknowledged with a toast that starts with the item_checklink
        // string.
        assertTrue(Ui.toastText().startsWith(app.getString(R.string.item_checklink)));

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Pinning support is switched on before the menu item is used.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        // Row 2 is Vietnam Radio 3. The pin may complete later, so the wait allows up to 10 s.
        menuItem(list.getChildAt(2).findViewById(R.id.ivMoreAction), R.id.add_shortcut_action);
        assertTrue(Host.pumpUntil(() -> !shortcuts.getPinnedShortcuts().isEmpty(), 10000));
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("Vietnam Radio 3", pinned.getShortLabel().toString());
        // Launching MainActivity with the pinned shortcut's intent must start playback of that
        // same station.
        Robolectric.buildActivity(MainActivity.class, pinned.getIntent()).setup();
        assertTrue(Host.pumpUntil(() -> app.getMusicService() != null && app.getMusicService().isPlayerPlaying(), 15000));
        assertEquals("Vietnam Radio 3", app.getCurrentStation().getTitle());
    }

    @Test
    public void theRecordFolderIsChosenCreatedAndStoredForTheNextRecording() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The folder entry first shows the current folder, the default RadioOnlineWorld/MP3 under
        // external storage, as the message text.
        Ui.drawer(activity, R.id.nav_redcord_folder);
        androidx.appcompat.app.AlertDialog folder = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        File root = Environment.getExternalStorageDirectory();
        assertEquals(root.getPath() + "/RadioOnlineWorld/MP3", ((TextView) folder.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the folder chooser, which is a framework AlertDialog, unlike
        // the AndroidX dialog before it.
        folder.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.pumpUntil(() -> false, 100);

        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's neutral button opens the create-folder dialog. Confirming it with an empty
        // name gives the empty-name error.
        press(chooser, Dialog.BUTTON_NEUTRAL);
        press((AlertDialog) ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.createFolderEmptyError), ShadowToast.getTextOfLatestToast());
        // After the error, the neutral button is pressed on the newest dialog, and the dialog then
        // on top is used to type the new name.
        press((AlertDialog) ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEUTRAL);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(create).setText("Music");
        // Creating Music directly under the storage root gives the success toast and a real
        // directory.
        press(create, Dialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.createFolderSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "Music").isDirectory());

        chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser lists folders with a trailing slash, and the Music entry is clicked at its
        // label's index.
        shadowOf(chooser).clickOnItem(java.util.Arrays.asList(shadowOf(chooser).getItems()).indexOf("Music/"));
        Host.pumpUntil(() -> false, 100);
        // Confirming stores the path under RadioOnlineWorldFolder, app.getRecordFolder returns it,
        // and the toast ends with it.
        press((AlertDialog) ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        String chosen = new File(root, "Music").getPath();
        assertEquals(chosen, AppUtils.getPreference(app, "RadioOnlineWorldFolder", null));
        assertEquals(chosen, app.getRecordFolder());
        assertTrue(Ui.toastText().endsWith(chosen));
    }

    /**
     * Returns the first child of the dialog's custom-view container, where the create dialog holds
     * its text field.
     */
    private static EditText findEditText(AlertDialog dialog) {
        return (EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void theDrawerLinksRateShareAndContact() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.drawer(activity, R.id.nav_rate);
        assertEquals("market://details?id=com.galronor.radioonlineworld", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galronor.radioonlineworld")),
                new android.content.pm.ResolveInfo());
        // With checkActivities(true), startActivity fails when nothing resolves. Only the web
        // store URL is made resolvable, so the rate action must fall back to it.
        shadowOf(app).checkActivities(true);
        Ui.drawer(activity, R.id.nav_rate);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/details"));
        // Activity checking is switched off again, so later launches are recorded without
        // resolving.
        shadowOf(app).checkActivities(false);

        // Share and contact both go through a chooser, and the chooser's EXTRA_INTENT holds the
        // actual send or mailto intent.
        Ui.drawer(activity, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Ui.drawer(activity, R.id.nav_contact);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        // The contact address is the mail_contact string, read as the mailto URI's scheme-specific
        // part.
        assertEquals(app.getString(R.string.mail_contact), mail.getData().getSchemeSpecificPart());
    }

    /**
     * Builds a GET request for an image on the local server. mainFrame says whether it stands for
     * the page itself or a sub-resource.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://127.0.0.1:8765/img/logo/1.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    @Test
    public void aPushOpensItsPageOnceWithTheUserHeaderAndThePageHandlesLinksErrorsAndBack() throws Exception {
        String url = "http://127.0.0.1:8765/page/4.wav";
        // A push is modelled as an intent with LOAD_URL and google.sent_time. The same intent is
        // reused below to show the page opens only once.
        Intent push = new Intent(app, MainActivity.class).putExtra("LOAD_URL", url).putExtra("google.sent_time", 42L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        // Waits 1.2 s for WebViewActivity to be started, and exactly one start is expected.
        Host.pumpUntil(() -> false, 1200);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The page load carries a user_id header along with the URL.
        assertTrue(shadowOf(view).getLastAdditionalHttpHeaders().containsKey("user_id"));

        // A second MainActivity built from the identical push, with the same sent time, starts
        // nothing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Host.pumpUntil(() -> false, 1200);
        assertEquals(null, shadowOf(again).getNextStartedActivity());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // tel links become a dial intent, and mailto links are passed on with their URI unchanged.
        client.shouldOverrideUrlLoading(view, "tel:123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(view, "mailto:a@b.c");
        assertEquals("mailto:a@b.c", shadowOf(web).getNextStartedActivity().getDataString());
        // An error on a sub-resource rather than the main frame loads no error page.
        client.onReceivedError(view, request(false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "no image"; }
        });
        assertEquals(null, shadowOf(view).getLastLoadData());
        // The older onReceivedError signature with a connection error replaces the page with HTML
        // containing the connect_timeout text.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", url);
        assertTrue(shadowOf(view).getLastLoadData().data.contains(app.getString(R.string.connect_timeout)));
        // a device with no dialer and no e-mail app stays on the page
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(view, "tel:123");
        client.shouldOverrideUrlLoading(view, "mailto:a@b.c");
        assertFalse(web.isFinishing());
        // With two history entries, back goes back once in the WebView instead of finishing the
        // activity.
        shadowOf(view).pushEntryToHistory("http://127.0.0.1:8765/a");
        shadowOf(view).pushEntryToHistory("http://127.0.0.1:8765/b");
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
    }
}
