/*
 * Drives the library's settings screen through its list rows as a user would and checks each
 * outcome: the activity each row starts, the server request and stored name after a rename, the
 * toast on a connection failure, the preference flags each switch flips, and the top-reporters
 * statistics. The test servers start once per class, and every test signs in and builds a fresh
 * settings activity first. The click helper is the shared path: it taps a row by its title and
 * hands back whatever intent that tap started, and later steps build that intent into a screen of
 * its own.
 */
package com.jalteren.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanex.racc.Host;
import com.jalteren.lib.LibHost;
import com.jalteren.lib.R;
import com.jalteren.lib.UserPreferences;
import com.jalteren.lib.connectedservices.CsCustomOperation;
import com.jalteren.lib.connectedservices.CsDataStore;
import com.jalteren.lib.connectedservices.CsEvent;
import com.jalteren.lib.connectedservices.CsQuickOperation;
import com.jalteren.lib.incident.IncidentManager;
import com.jalteren.lib.util.Utility;
import com.jalteren.lib.web.WebActivity;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;
import server.Servers;

/** The library's settings screen and the screens it opens: about, legends, top reporters, terms, feedback mail. */
@RunWith(HostRunner.class)
public class SettingsTest {

    /**
     * The activity under test. It is rebuilt before every test and again in
     * anUnreachableServerToastsTheFailure, so click and rename act on whichever instance was
     * stored here last.
     */
    SettingsActivity settings;

    @BeforeClass
    public static void servers() throws Exception {
        Servers.start();
    }

    @Before
    public void start() throws Exception {
        LibHost.signIn();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Clicks the settings row whose title is the given string, as a user taps it. */
    Intent click(int title) {
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        // Rows are matched by comparing the resolved title string with each preference's title, so
        // if a title were shown twice the first matching row would be tapped.
        for (int i = 0; i < rows.getCount(); i++) {
            if (settings.getString(title).equals(String.valueOf(((Preference) rows.getItem(i)).getTitle()))) {
                list.performItemClick(null, i, 0);
                // Returns the next intent the activity started, or null when the tap started none,
                // as with the feedback row when no mail app is installed. Reading it also takes it
                // off the shadow's queue, so each click sees only its own intent.
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        // Fails the test instead of returning null, so a missing row is not mistaken for a row
        // that opened nothing.
        throw new AssertionError("no row " + settings.getString(title));
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void entriesOpenAboutLegendsTermsAndTheFeedbackMail() throws Exception {
        Intent about = click(R.string.settings_page_about_this_app);
        // The about screen is built from the intent the row started, so it gets whatever extras
        // the settings screen put there.
        Activity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("1.0", text(screen, R.id.TextViewVersion));

        Intent legends = click(R.string.settings_page_legends_label);
        assertEquals(LegendsActivity.class.getName(), legends.getComponent().getClassName());
        Robolectric.buildActivity(LegendsActivity.class, legends).setup();

        WebActivity terms = Robolectric.buildActivity(WebActivity.class, click(R.string.settings_page_terms_and_conditions_label))
                .setup().get();
        // Host.run(300) is called before the page is read so the terms load can be inspected.
        Host.run(300);
        // The WebView is taken as the first child of the content frame, which holds only while the
        // activity sets it as its whole content.
        WebView page = (WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The page data must match the eula.html asset byte for byte, decoded with the platform
        // default charset.
        assertEquals(new String(terms.getAssets().open("eula.html").readAllBytes()), html);

        // no mail app: the toast instead of the mail
        assertEquals(null, click(R.string.settings_page_send_feedback_label));
        assertEquals("Could not open your email client.", ShadowToast.getTextOfLatestToast());
        ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(mail);
        // Registers a compose activity that accepts SENDTO with a mailto data scheme in the
        // default category, so the package manager now resolves the feedback intent and no toast
        // is shown.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        Intent feedback = click(R.string.settings_page_send_feedback_label);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The mailto data string must end with a subject that names the app version; for a version
        // of 1.0 it ends "subject=Feedback - 1.0".
        assertTrue(feedback.getDataString(), feedback.getDataString()
                .endsWith("subject=Feedback - " + Utility.getAppVersion(settings)));
    }

    /** Types a display name in the reporter-name dialog and presses OK. */
    void rename(String name) throws Exception {
        // Tapping the reporter-name row opens the EditTextPreference dialog, which then becomes
        // the latest dialog.
        click(R.string.settings_page_report_id_label);
        // The name is typed into the preference's own EditText, the one shown in that dialog,
        // before OK is pressed.
        DialogInterface dialog = ShadowDialog.getLatestDialog();
        ((EditTextPreference) settings.findPreference("incidentDisplayName")).getEditText().setText(name);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.run(500) follows the OK press so the update request and its toast are in place
        // before callers assert.
        Host.run(500);
    }

    @Test
    public void aNewDisplayNameIsSentAndKept() throws Exception {
        rename("Jordi");
        // Takes the last request received under the gateway path, since sign-in and earlier steps
        // may have sent others.
        List<Servers.Request> sent = Servers.received("/MobileGateway/");
        String update = sent.get(sent.size() - 1).query;
        assertTrue(update, update.contains("action=Mobile.User.Update") && update.contains("displayname=Jordi"));
        // Besides being sent, the new name is kept in UserPreferences.
        assertEquals("Jordi", UserPreferences.getIncidentDisplayName());
        assertEquals(settings.getString(R.string.toast_update_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerToastsTheFailure() throws Exception {
        CsDataStore store = CsDataStore.getInstance();
        String api = store.getApiServer();
        // Both regional servers are pointed at the same address on port 9, so the request fails
        // whichever region is chosen.
        store.setApiServerEU("http://api.traffic.example:9/MobileGateway/mobile.ashx");
        store.setApiServerNA("http://api.traffic.example:9/MobileGateway/mobile.ashx");
        try {
            // A fresh activity is built after the servers change, so the rename goes through an
            // instance created while they are in place.
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            rename("Jordi");
        } finally {
            // The saved server is put back even if the rename throws, so later tests reach the
            // test servers again; both regions get the single value that getApiServer returned.
            store.setApiServerEU(api);
            store.setApiServerNA(api);
        }
        assertEquals(settings.getString(R.string.error_connection_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSwitchesAreTheOnesUserPreferencesReads() throws Exception {
        // All four flags start true, so one click on each switch row must leave each false; a row
        // bound to another key would leave its flag true.
        assertTrue(UserPreferences.getFollowMeOnMap() && UserPreferences.getApplicationStaysOpen()
                && UserPreferences.getShowIncidentFlags() && UserPreferences.getShowUGIFlags());
        click(R.string.settings_page_follow_me_label);
        click(R.string.settings_page_application_stays_open_label);
        click(R.string.settings_page_show_incidents_label);
        click(R.string.settings_page_show_user_incidents_label);
        assertFalse(UserPreferences.getFollowMeOnMap());
        assertFalse(UserPreferences.getApplicationStaysOpen());
        assertFalse(UserPreferences.getShowIncidentFlags());
        assertFalse(UserPreferences.getShowUGIFlags());
    }

    @Test
    public void topReportersShowsTheServersCountsWithTheUsersOwn() throws Exception {
        // The rename first sets the display name the statistics will show.
        rename("Nuria");
        // the user reports an accident, as the map's report does
        new CsCustomOperation(new CsQuickOperation.CsQuickOpHandler() {
            // The handler ignores the reply. The check is whether the server counts the report,
            // which is read back through the top-reporters screen.
            public void onReponse(CsEvent event, String response) { }
        }, "Incident", "id").execute(IncidentManager.getUserIncidentRequest(4, Utility.createGeoPoint(41.39, 2.17)));
        Host.run(500);

        Intent intent = click(R.string.settings_page_top_reporters_label);
        TopReportersActivity top = Robolectric.buildActivity(TopReportersActivity.class, intent).setup().get();
        // The statistics load after the screen is set up, so Host.run is called again before its
        // fields are read.
        Host.run(500);
        assertEquals(top.getString(R.string.top_reporters_reporter_id) + " Nuria", text(top, R.id.IncidentStatisticsDisplayName));
        assertEquals(top.getString(R.string.top_reporters_incidents_reported) + " 1", text(top, R.id.IncidentStatisticsNumReported));
        String ranking = text(top, R.id.IncidentStatisticsRanking);
        // The rank is the number after the last space of the ranking text; a text whose last word
        // is 3 gives 3.
        int rank = Integer.parseInt(ranking.substring(ranking.lastIndexOf(' ') + 1));

        ListView list = (ListView) top.findViewById(R.id.ReportersListView);
        // last starts at Integer.MAX_VALUE so the first row always passes the ordering check; own
        // stays 0 unless some row matches.
        int last = Integer.MAX_VALUE, own = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.contributor_name)).getText().toString();
            int count = Integer.parseInt(((TextView) row.findViewById(R.id.contributor_count)).getText().toString());
            // Rows must be numbered from 1 in list order, with counts that never rise: 5, 5, 2
            // passes and 2, 5 fails.
            assertTrue(name.startsWith((i + 1) + ") ") && count <= last);
            last = count;
            // The user's row is found by the rank prefix together with the name, so it must sit at
            // the position the ranking field gives.
            if (name.equals(rank + ") Nuria")) own = count;
        }
        // That row must show the one report just sent.
        assertEquals(1, own);
    }
}
