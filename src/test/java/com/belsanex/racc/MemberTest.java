/*
 * Drives the map screen through member sign-in, the member profile form and the map banner, and
 * checks what appears on screen, what the key store holds and which requests reach the local
 * servers. Each test builds a fresh screen with `screen`, acts through real view clicks, and waits
 * on `Host.until` or `Host.run` for background work to settle. `reset` clears the static state the
 * screen and the key store keep between tests, and records how many requests the servers had seen.
 * `sent` and `last` use that count so each test looks only at its own requests. `value` reads
 * single fields out of the SOAP bodies.
 */
package com.belsanex.racc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanex.racc.utils.Configuration;
import com.belsanex.racc.utils.Language;
import com.belsanex.racc.ws.controller.KeyStoreController;
import com.belsanex.racc.ws.model.BannerRetornoBean;
import com.belsanex.racc.ws.model.DatosSocioBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;
import server.BannerServer;
import server.Servers;

/** Member sign-in, the member's profile and the banner on the map screen, against MemberServer and BannerServer. */
@RunWith(HostRunner.class)
public class MemberTest {

    /**
     * Path prefixes of the two SOAP endpoints, passed to `sent` and `last` to pick out member and
     * banner traffic.
     */
    private static final String MEMBERS = "/ws/wsserver_ca_usuarios.php", BANNERS = "/ws/banner_wsserver.php";
    /**
     * Size of the shared request log when the current test began; `sent` ignores every request
     * logged before this index.
     */
    private int mark;

    @BeforeClass
    public static void servers() throws Exception {
        // Servers start once for the whole class, so their request log keeps growing across tests;
        // `mark` is what separates one test's traffic from another's.
        Servers.start();
    }

    @Before
    public void reset() throws Exception {
        Host.reset();
        // The key store is a static singleton, so a member signed in by an earlier test would leak
        // into this one; nulling the field by reflection makes the next `getKeyStore` call build a
        // new one.
        java.lang.reflect.Field keyStore = KeyStoreController.class.getDeclaredField("singleton");
        keyStore.setAccessible(true);
        keyStore.set(null, null);
        // A static flag on the screen also survives between tests, so it is cleared here before
        // any screen is built.
        TrafficScreen.isGettingBannerForLogin = false;
        BannerServer.clicks.clear();
        mark = Servers.requests.size();
    }

    @Test
    public void firstRunAsksOnceWhetherAMember() throws Exception {
        // With `ask` true the first-run question stays enabled, so the newest dialog is the "are
        // you a member" prompt.
        TrafficScreen map = screen(true);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(text("eressocio"), ((TextView) ask.findViewById(R.id.textViewTitle)).getText().toString());
        ask.findViewById(R.id.buttonYes).performClick();
        Host.run(700);
        assertFalse(ask.isShowing());
        assertTrue(map.findViewById(R.id.editTextNIF).isShown());
        // Answering yes opens the profile form and turns the question off for later launches.
        assertFalse(Configuration.getShowDialogLogin(map));

        // The question is turned back on so the "no" path can be checked on a second launch.
        Configuration.setShowDialogLogin(map, true);
        screen(true);
        ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.buttonNo).performClick();
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        // The reminder text is rendered from HTML, so the expected value goes through
        // `Html.fromHtml` before the plain strings are compared.
        assertEquals(Html.fromHtml(text("dialognosocio")).toString(),
                ((TextView) reminder.findViewById(R.id.textViewText)).getText().toString());

        // Dialogs shown from here on belong to the third launch; none of them may carry a yes
        // button, so the question is not asked again after a "no".
        int shown = ShadowDialog.getShownDialogs().size();
        screen(true);
        for (Dialog later : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertNull(later.findViewById(R.id.buttonYes));
        }
    }

    @Test
    public void aKnownMemberIsGreetedAndTheProfileKept() throws Exception {
        TrafficScreen map = screen(false);
        signIn(map, "12345678Z", 1980, 2, 15);
        assertEquals(text("login_hello"), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString());
        List<Servers.Request> sent = sent(MEMBERS);
        // `pick` takes a zero-based month, as `DatePickerDialog` does, so month 2 of 1980 with day
        // 15 is sent as 19800315.
        assertTrue(sent.get(0).body.contains(">12345678Z</nif>") && sent.get(0).body.contains(">19800315</fechaNacimiento>"));
        // The second member request carries the id 100234 that came back from the first one, so
        // sign-in takes two calls, in this order.
        assertTrue(sent.get(1).body.contains(">100234</RACC_ID>"));

        DatosSocioBean member = KeyStoreController.getKeyStore(map).getDatosSocio();
        assertEquals("100234", member.getAFFILIATE_ID());
        assertEquals("12345678Z", member.getDNI());
        assertEquals("15/03/1980", member.getFECHANACIMIENTO());
        assertEquals("BARCELONA", member.getPROVINCE());
        assertEquals("S", member.getHOME_INSURANCE());
        assertTrue(KeyStoreController.getKeyStore(map).isUserValid());
    }

    @Test
    public void aWrongNifOrDateIsRefusedBeforeAnythingIsSent() throws Exception {
        TrafficScreen map = screen(false);
        map.findViewById(R.id.configure).performClick();
        map.findViewById(R.id.perfil).performClick();
        // Each row holds the NIF, the date text and the language key of the toast it must raise;
        // both an impossible date and a wrongly formatted one give the date error.
        String[][] tries = {{"", "15/03/1980", "errordnivacio"}, {"12345678", "15/03/1980", "errordni"},
                {"12345678Z", "31/02/1980", "errorfecha"}, {"12345678Z", "1980-03-15", "errorfecha"},
                {"12345678Z", "", "errorfecha"}};
        for (String[] attempt : tries) {
            ((EditText) map.findViewById(R.id.editTextNIF)).setText(attempt[0]);
            ((EditText) map.findViewById(R.id.editTextFechaNacimiento)).setText(attempt[1]);
            map.findViewById(R.id.buttonSend).performClick();
            Host.run(300);
            assertEquals(text(attempt[2]), ShadowToast.getTextOfLatestToast());
        }
        // All five tries were caught by local checks, so no member request was logged during this
        // test.
        assertTrue(sent(MEMBERS).isEmpty());
    }

    @Test
    public void anUnknownMemberGetsTheFailureDialogAndItsCall() throws Exception {
        TrafficScreen map = screen(false);
        signIn(map, "11111111H", 1980, 2, 15);
        Dialog fail = ShadowDialog.getLatestDialog();
        assertEquals(text("login_fail"), ((TextView) fail.findViewById(R.id.textViewTitle)).getText().toString());
        assertNull(KeyStoreController.getKeyStore(map).getDatosSocio());
        assertFalse(KeyStoreController.getKeyStore(map).isUserValid());
        // A failed sign-in stops after the first call; the profile request seen in the success
        // case is never sent.
        assertEquals(1, sent(MEMBERS).size());

        // Yes on the failure dialog opens a confirmation dialog, and only accepting that one
        // starts the call intent.
        fail.findViewById(R.id.buttonYes).performClick();
        accept();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:900 000 000", call.getData().toString());
    }

    @Test
    public void theProfileIsShownEditedAndSignedOut() throws Exception {
        TrafficScreen map = screen(false);
        signIn(map, "12345678Z", 1980, 2, 15);
        map.findViewById(R.id.perfil).performClick();
        EditText nif = map.findViewById(R.id.editTextNIF);
        assertEquals("12345678Z", nif.getText().toString());
        assertFalse(nif.isEnabled());
        assertTrue(map.findViewById(R.id.buttonModificar).isShown());
        assertFalse(map.findViewById(R.id.buttonSend).isShown());

        map.findViewById(R.id.buttonModificar).performClick();
        assertTrue(nif.isEnabled() && map.findViewById(R.id.buttonSave).isShown());
        map.findViewById(R.id.buttonCancel).performClick();
        assertFalse(nif.isEnabled());
        assertTrue(map.findViewById(R.id.buttonCerrar).isShown());

        // a second member: another profile and another banner request
        map.findViewById(R.id.buttonModificar).performClick();
        nif.setText("87654321X");
        pick(map, 1998, 6, 4);
        map.findViewById(R.id.buttonSave).performClick();
        // Saving a changed profile signs in again and asks for a new banner, so the wait ends only
        // once the banner belongs to the new member's id.
        Host.until(() -> banner(map) != null && "100871".equals(banner(map).getId_usuario()));
        DatosSocioBean member = KeyStoreController.getKeyStore(map).getDatosSocio();
        assertEquals("100871", member.getAFFILIATE_ID());
        assertEquals("GIRONA", member.getPROVINCE());
        String request = last(BANNERS).body;
        // The banner request now carries the new member's province.
        assertEquals("GIRONA", value(request, "provincia"));
        assertEquals("JOVEN", banner(map).getId_banner());

        map.findViewById(R.id.perfil).performClick();
        map.findViewById(R.id.buttonCerrar).performClick();
        assertNull(KeyStoreController.getKeyStore(map).getDatosSocio());
        assertEquals("", field(map, R.id.editTextNIF));
        assertTrue(map.findViewById(R.id.buttonSend).isShown());
        // After sign-out the banner is fetched again without member data, which shows up as user
        // id "0".
        Host.until(() -> "0".equals(banner(map).getId_usuario()));
        assertFalse(last(BANNERS).body.contains("raccUserData"));
    }

    @Test
    public void theBannerIsFetchedOnResumeAnonymousOrWithTheMemberProfile() throws Exception {
        TrafficScreen map = screen(false);
        Host.until(() -> map.findViewById(R.id.banner_image).isShown());
        String request = last(BANNERS).body;
        assertEquals("0", value(request, "id_usuario"));
        // Matches the latitude given to `Host.fix` in `screen`, so the banner request carries the
        // current position.
        assertEquals("41.3874", value(request, "localizacion_x"));
        assertFalse(request.contains("raccUserData"));
        assertNotNull(((ImageView) map.findViewById(R.id.banner_image)).getDrawable());
        // Exactly one image download happened for the anonymous banner.
        assertEquals(1, sent("/banners/HAZTESOCIO.png").size());

        signIn(map, "12345678Z", 1980, 2, 15);
        TrafficScreen again = screen(false);
        Host.until(() -> again.findViewById(R.id.banner_image).isShown());
        request = last(BANNERS).body;
        assertEquals("100234", value(request, "id_usuario"));
        // Building a second screen after sign-in fetches the banner again, this time with the
        // stored profile in the request.
        assertEquals("100234", value(request, "id_socio"));
        assertEquals("BARCELONA", value(request, "provincia"));
        assertEquals("S", value(request, "seguro_hogar"));
        assertEquals("VENTAJAS", banner(again).getId_banner());
        assertTrue(last("/banners/").path.endsWith("VENTAJAS.png"));
    }

    @Test
    public void aMemberWhoseSignInFailsAgainGetsTheAnonymousBanner() throws Exception {
        TrafficScreen map = screen(false);
        signIn(map, "12345678Z", 1980, 2, 15);
        map.findViewById(R.id.perfil).performClick();
        map.findViewById(R.id.buttonModificar).performClick();
        ((EditText) map.findViewById(R.id.editTextNIF)).setText("11111111H");
        map.findViewById(R.id.buttonSave).performClick();
        Host.until(() -> !KeyStoreController.getKeyStore(map).isUserValid());
        // After the failed second sign-in the member stays logged in but is no longer valid.
        assertTrue(KeyStoreController.getKeyStore(map).isUserLogged());

        TrafficScreen.isGettingBannerForLogin = false; // a later launch: a failed sign-in holds the banner back until then
        TrafficScreen again = screen(false);
        Host.until(() -> "0".equals(banner(again).getId_usuario()));
        assertFalse(last(BANNERS).body.contains("raccUserData"));
    }

    @Test
    public void aBannerClickIsReportedThenOpensItsUrlOrOffersTheCall() throws Exception {
        TrafficScreen map = screen(false);
        Host.until(() -> map.findViewById(R.id.banner_image).isShown());
        map.findViewById(R.id.banner_image).performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.autoclub.example/hazte-socio", open.getData().toString());
        // Clicks are reported to the server in the background, so the test waits for the report
        // instead of checking it right away.
        Host.until(() -> BannerServer.clicks.size() == 1);
        assertEquals("HAZTESOCIO", BannerServer.clicks.get(0).get("id_banner"));
        assertEquals(banner(map).getChecksum_codigo(), BannerServer.clicks.get(0).get("checksum_codigo"));

        signIn(map, "45127893F", 1965, 10, 20);
        assertEquals("HOGAR", banner(map).getId_banner());
        map.findViewById(R.id.banner_image).performClick();
        // This banner opens no page on click; it shows a dialog first, and the call intent starts
        // only after that dialog is accepted.
        assertNull(shadowOf(map).getNextStartedActivity());
        accept();
        assertEquals("tel:900000002", shadowOf(map).getNextStartedActivity().getData().toString());
        Host.until(() -> BannerServer.clicks.size() == 2);
        assertEquals("100015", BannerServer.clicks.get(1).get("id_usuario"));
    }

    // ---- helpers ----

    /** The map screen with a fix; ask=false answers the first-run question beforehand. */
    private static TrafficScreen screen(boolean ask) throws Exception {
        // Writing the preference before the activity is built stops the first-run question from
        // appearing on this launch.
        if (!ask) Configuration.setShowDialogLogin(RuntimeEnvironment.getApplication(), false);
        Host.fix(41.3874, 2.1686);
        // `setup` takes the activity through create, start and resume, which is where the banner
        // request is made.
        TrafficScreen map = Robolectric.buildActivity(TrafficScreen.class).setup().get();
        Host.run(300);
        return map;
    }

    /** Configuration -> profile, the NIF typed, the date picked, send; waits for the sign-in's outcome. */
    private static void signIn(TrafficScreen map, String nif, int year, int month, int day) throws Exception {
        // Opens the configuration menu, then the profile form that holds the NIF and date fields.
        map.findViewById(R.id.configure).performClick();
        map.findViewById(R.id.perfil).performClick();
        ((EditText) map.findViewById(R.id.editTextNIF)).setText(nif);
        pick(map, year, month, day);
        map.findViewById(R.id.buttonSend).performClick();
        KeyStoreController keys = KeyStoreController.getKeyStore(map);
        // `&&` binds tighter than `||`, so the wait ends on either a shown dialog with a yes
        // button (the failure dialog) or a logged-in member whose banner already carries that
        // member's id.
        Host.until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes) != null
                || keys.isUserLogged() && banner(map) != null && banner(map).getId_usuario().equals(keys.getDatosSocio().getAFFILIATE_ID()));
        Host.run(300);
    }

    private static void pick(TrafficScreen map, int year, int month, int day) throws Exception {
        // Focusing the date field is what opens the picker, so the newest dialog is taken to be a
        // `DatePickerDialog`.
        map.findViewById(R.id.editTextFechaNacimiento).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based here: `pick(map, 1998, 6, 4)` picks 4 July 1998.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    private static void accept() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    /**
     * Reads the banner the screen stored last in the key store; it is null until a banner response
     * has arrived.
     */
    private static BannerRetornoBean banner(TrafficScreen map) {
        return KeyStoreController.getKeyStore(map).getDatosBanner();
    }

    private static String text(String key) {
        // Localised text for a language key, looked up the same way the screen looks up its own
        // strings.
        return Language.getString(key, RuntimeEnvironment.getApplication());
    }

    private static String field(TrafficScreen map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    /** The requests of this test whose path starts with the prefix. */
    private List<Servers.Request> sent(String prefix) {
        List<Servers.Request> all = Servers.received(prefix), mine = new ArrayList<Servers.Request>();
        // `indexOf` finds each matching request's position in the shared log, and only positions
        // at or after `mark` are kept, so requests from earlier tests drop out.
        for (Servers.Request request : all) if (Servers.requests.indexOf(request) >= mark) mine.add(request);
        return mine;
    }

    private Servers.Request last(String prefix) {
        List<Servers.Request> found = sent(prefix);
        // With no matching request the list is empty, `get(-1)` throws, and the test fails at this
        // point.
        return found.get(found.size() - 1);
    }

    /** The value of a key/value item in a SOAP map. */
    private static String value(String body, String key) {
        // The key goes into the pattern unescaped, and only the first match is used: for
        // `>provincia</key> <value xsi:type="x">GIRONA<` the group is `GIRONA`, and a missing key
        // returns null.
        Matcher m = Pattern.compile(">" + key + "</key>\\s*<value[^>]*>([^<]*)<").matcher(body);
        return m.find() ? m.group(1) : null;
    }
}
