/*
 * Drives the home screen end to end under Robolectric against the base class's local API server.
 * Each test either writes a session directly or logs in through the form. It then clicks views and
 * runs the main looper through await until the UI, session or VPN service reaches the expected
 * state. The tests cover the server list, membership refresh, missing network, country sheet,
 * OpenVPN and IPsec connect and disconnect, profile intents, side menu, menu screens, logout, and
 * expired or other-device memberships.
 */
package com.draronix.ai;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.draronix.ai.utils.SessionManager;
import com.line.vpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService.State;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import api.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTest {
    private static final String ANN = "ann@test.example";

    /**
     * Casts to TextView, so only ids of text views may be passed.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Writes a session directly, with no login request, using a fixed user id and an active plan.
     * An empty password or expiry date lets a test check how the home screen handles their
     * absence.
     */
    private SessionManager session(String password, String expiryDate) {
        SessionManager sm = SessionManager.getInstance(app);
        sm.createLoginSession("21", "Ann Active", ANN, "ann", password, "active", expiryDate);
        return sm;
    }

    /**
     * Starts the home screen up to resumed without idling the looper (visible() would): a connection that
     * comes up meanwhile starts the stopwatch, which never lets it idle.
     */
    private ActivityController<HomeActivity> open(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).create().start().postCreate(null).resume();
    }

    /**
     * Saves an IKEv2 EAP profile with the given gateway and a fresh UUID to the profile database;
     * tests then refer to it by its id or its UUID string.
     */
    private VpnProfile storedProfile(String gateway) {
        VpnProfile profile = new VpnProfile();
        profile.setName("Stored");
        profile.setGateway(gateway);
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setmFlag("us.png");
        profile.setUUID(UUID.randomUUID());
        profile.setUsername("ann");
        profile.setPassword("pw-ann");
        VpnProfileDataSource dataSource = new VpnProfileDataSource(app).open();
        dataSource.insertProfile(profile);
        dataSource.close();
        return profile;
    }

    private Intent startProfile(String action, Object id) {
        Intent intent = new Intent(app, HomeActivity.class).setAction(action);
        // The id goes under one key, either as a long or as a string, matching the two ways the
        // tests name a stored profile.
        return id instanceof Long ? intent.putExtra(HomeActivity.EXTRA_VPN_PROFILE_ID, (Long) id)
                : intent.putExtra(HomeActivity.EXTRA_VPN_PROFILE_ID, (String) id);
    }

    /**
     * Reads a profile back by UUID in its own open and close; the disconnect test expects null
     * once the profile is deleted.
     */
    private VpnProfile storedProfileByUuid(String uuid) {
        VpnProfileDataSource dataSource = new VpnProfileDataSource(app).open();
        VpnProfile profile = dataSource.getVpnProfile(uuid);
        dataSource.close();
        return profile;
    }

    @Test
    public void homeShowsTheFirstServerAndRefreshesTheMembershipOnResume() throws Exception {
        SessionManager sm = session("pw-ann", "");
        HomeActivity home = open(new Intent(app, HomeActivity.class)).get();
        await(() -> "United States".equals(text(home, R.id.tv_country_name)) && sm.getMemberShipId() == 4
                && "2099-12-31".equals(sm.getExpiryDate()));
        assertNotNull(((ImageView) home.findViewById(R.id.iv_flag)).getDrawable());
        // java.time counts whole days from today's date, the same difference getLeftDayForSubs
        // takes between local midnights.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 12, 31));
        assertEquals(days + " day remainig", text(home, R.id.tv_leftday));
        assertEquals("Ann Active", text(home, R.id.tv_username));
    }

    @Test
    public void noNetworkAlertFinishesAndAnEmptyListIsReported() throws Exception {
        session("pw-ann", "2099-12-31");
        // Points the VPN API at a server backed by an empty directory, so no server data can be
        // found and the empty-list toast is expected.
        File empty = Files.createTempDirectory("nodata").toFile();
        ApiServer none = new ApiServer(0, empty);
        // The property is not restored inside the test; the base class sets it again before each
        // test.
        System.setProperty("vpn.api.url", "http://127.0.0.1:" + none.getPort() + "/apis/");
        open(new Intent(app, HomeActivity.class));
        await(() -> "No servers available".equals(ShadowToast.getTextOfLatestToast()));
        none.stop();

        // With no active network, the next home screen must show the no-internet alert at once,
        // and its positive button must finish the activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity home = open(new Intent(app, HomeActivity.class)).get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().startsWith("No internet connection"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(home::isFinishing);
    }

    @Test
    public void countrySheetSwitchesTheServer() throws Exception {
        // login returns only once the country name is filled, so the sheet has a server list to
        // show.
        HomeActivity home = login(ANN, "pw-ann");
        home.findViewById(R.id.view_country).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = sheet.findViewById(R.id.recyclerview);
        await(() -> rows.getChildCount() == 3);
        // The server switch and the sheet's dismissal are both checked right after the click, with
        // no looper run, so both must happen synchronously.
        rows.getChildAt(1).performClick();
        assertEquals("Germany", text(home, R.id.tv_country_name));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void openVpnConnectsShowsTheAdAndDisconnects() throws Exception {
        HomeActivity home = login(ANN, "pw-ann");
        // A second home screen is created and destroyed first; the later check that it still reads
        // Not Connected shows that connection updates reach only the live screen.
        HomeActivity closed = open(new Intent(app, HomeActivity.class)).pause().stop().destroy().get();
        SessionManager sm = SessionManager.getInstance(app);
        // Waits for the membership refresh to report id 4 before connecting.
        await(() -> sm.getMemberShipId() == 4);
        home.findViewById(R.id.ll_vpnconnect).performClick();
        assertEquals("Connecting...", text(home, R.id.tv_connected));
        // The AdID log must already hold onAdClosed right after the click, before any looper run.
        assertTrue(ShadowLog.getLogsForTag("AdID").stream().anyMatch(log -> log.msg.equals("onAdClosed")));
        await(() -> "Connected".equals(text(home, R.id.tv_connected)));
        assertEquals("Tap to Disconnect", text(home, R.id.tv_tap));
        assertEquals("Not Connected", text(closed, R.id.tv_connected));
        assertEquals(home.getResources().getColor(R.color.colorGreen), ((TextView) home.findViewById(R.id.tv_connected)).getCurrentTextColor());
        home.findViewById(R.id.view_country).performClick();
        // While connected, the country picker refuses with a toast instead of opening.
        assertEquals("Please First Disconnect VPN!", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.ll_vpnconnect).performClick();
        assertEquals("Disconnecting...", text(home, R.id.tv_connected));
        await(() -> "Not Connected".equals(text(home, R.id.tv_connected)));
        // After disconnecting, the OpenVPN service must have no management interface left.
        assertNull(openVpn.getManagement());

        // Appending missing/ to the API base makes the next connect's request fail with HTTP 404;
        // the screen must fall back to Not Connected and show the error in a toast.
        System.setProperty("vpn.api.url", System.getProperty("vpn.api.url") + "missing/");
        home.findViewById(R.id.ll_vpnconnect).performClick();
        await(() -> "Not Connected".equals(text(home, R.id.tv_connected)) && ShadowToast.getTextOfLatestToast().startsWith("Server returned HTTP 404"));
    }

    @Test
    public void stopwatchKeepsItsStartAcrossPauseAndResume() throws Exception {
        // Moving the clock ahead first keeps the recorded start time clearly apart from 0, which
        // getStartTime returns when nothing is stored.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        HomeActivity home = login(ANN, "pw-ann");
        home.findViewById(R.id.ll_vpnconnect).performClick();
        await(() -> "Connected".equals(text(home, R.id.tv_connected)));
        // Pausing must save the start time in the session, which is read back here through a new
        // SessionManager.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        assertNotEquals(0, SessionManager.getInstance(app).getStartTime());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // 65 seconds after resume the stopwatch must read 00:01:0x, so resuming restores the saved
        // start instead of counting from zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        await(() -> text(home, R.id.tv_stopwatch).startsWith("00:01:0"));
        home.findViewById(R.id.ll_vpnconnect).performClick();
        await(() -> "Not Connected".equals(text(home, R.id.tv_connected)));
    }

    @Test
    public void ipsecImportsTheCaConnectsAStoredProfileAndDisconnects() throws Exception {
        HomeActivity home = login(ANN, "pw-ann");
        ((Switch) home.findViewById(R.id.switch1)).setChecked(true);
        // The switch flip must store the IPsec choice in the session and lead to the CA
        // certificate being imported into the local trust store, found by its subject name.
        assertTrue(SessionManager.getInstance(app).isVPNType());
        await(() -> home.certificateManager != null);
        assertTrue(TrustedCertificateManager.getInstance().load().getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL)
                .values().stream().anyMatch(ca -> ca.getSubjectX500Principal().getName().equals("CN=Line VPN Root CA")));
        // From here on, prepare returns a consent intent, so the connect click must first ask for
        // VPN permission; RESULT_OK then acts as the user's approval.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        home.findViewById(R.id.ll_vpnconnect).performClick();
        Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("Connecting...", text(home, R.id.tv_connected));
        await(() -> "Connected".equals(text(home, R.id.tv_connected)));
        // The connected profile must be stored under its UUID with the session's password, and the
        // location must show the gateway address.
        String uuid = ipsec.getProfile().getUUID().toString();
        assertEquals("127.0.0.1", text(home, R.id.tv_location));
        assertEquals("pw-ann", storedProfileByUuid(uuid).getPassword());

        home.findViewById(R.id.ll_vpnconnect).performClick();
        assertEquals("Disconnecting...", text(home, R.id.tv_connected));
        await(() -> "Not Connected".equals(text(home, R.id.tv_connected)));
        assertEquals(State.DISABLED, ipsec.getState());
        // Disconnecting must delete that stored profile as well as disable the service.
        assertNull(storedProfileByUuid(uuid));
    }

    @Test
    public void ipsecWithoutAStoredPasswordAsksForIt() throws Exception {
        // With an empty stored password, an IPsec connect must ask for one in a dialog tagged
        // Dialog, and the typed value must reach the connected profile.
        session("", "2099-12-31").setVPNType(true);
        HomeActivity home = open(new Intent(app, HomeActivity.class)).get();
        await(() -> home.certificateManager != null && text(home, R.id.tv_country_name).length() > 0);
        home.findViewById(R.id.ll_vpnconnect).performClick();
        await(() -> home.getFragmentManager().findFragmentByTag("Dialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag("Dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("typed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ipsec.getState() == State.CONNECTED);
        assertEquals("typed", ipsec.getProfile().getPassword());
    }

    @Test
    public void startProfileIntentsConnectConfirmAndDisconnect() throws Exception {
        session("pw-ann", "2099-12-31").setVPNType(true);
        // A START_PROFILE intent with a numeric id must connect a previously stored profile
        // without any click.
        VpnProfile first = storedProfile("127.0.0.1");
        ActivityController<HomeActivity> controller = open(startProfile(HomeActivity.START_PROFILE, first.getId()));
        await(() -> ipsec.getState() == State.CONNECTED);
        assertEquals("Connected", text(controller.get(), R.id.tv_connected));

        // A second START_PROFILE while connected must ask for confirmation and leave the first
        // profile connected.
        controller.newIntent(startProfile(HomeActivity.START_PROFILE, storedProfile("localhost").getUUID().toString()));
        await(() -> controller.get().getFragmentManager().findFragmentByTag("Dialog") instanceof HomeActivity.ConfirmationDialog);
        assertEquals(first, ipsec.getProfile());

        // A DISCONNECT intent naming the profile's UUID must stop the service and finish that
        // screen.
        HomeActivity stop = open(startProfile(HomeActivity.DISCONNECT, first.getUUID().toString())).get();
        await(stop::isFinishing);
        assertEquals(State.DISABLED, ipsec.getState());
    }

    @Test
    public void unresolvableGatewayAndUnknownProfileAreReported() throws Exception {
        session("pw-ann", "2099-12-31").setVPNType(true);
        // Names under the reserved .invalid domain never resolve, so the lookup-failure toast must
        // appear and the service must stay disabled.
        HomeActivity home = open(startProfile(HomeActivity.START_PROFILE, storedProfile("gateway.invalid").getUUID().toString())).get();
        await(() -> home.getString(R.string.error_lookup_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(State.DISABLED, ipsec.getState());

        // Id 999 matches no stored row; the screen must toast profile_not_found and finish.
        HomeActivity unknown = open(startProfile(HomeActivity.START_PROFILE, 999L)).get();
        await(unknown::isFinishing);
        assertEquals(unknown.getString(R.string.profile_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sideMenuOpensClosesAndBackTwiceExits() throws Exception {
        HomeActivity home = login(ANN, "pw-ann");
        // The IPsec switch sits inside the menu, so its visibility shows whether the menu is open.
        View menu = home.findViewById(R.id.switch1);
        assertFalse(menu.isShown());
        home.findViewById(R.id.iv_menu).performClick();
        assertTrue(menu.isShown());
        home.findViewById(R.id.iv_menu).performClick();
        assertFalse(menu.isShown());
        home.findViewById(R.id.iv_menu).performClick();
        // A back press while the menu is open closes the menu and does not count toward exiting.
        home.onBackPressed();
        assertFalse(menu.isShown());
        // With the menu closed, the first back press only warns. Two seconds later the warning has
        // lapsed, so the next press warns again and only a quick second press finishes.
        home.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shadowOf(home.getMainLooper()).idle();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void menuItemsOpenTheirScreensAndLogOut() throws Exception {
        HomeActivity home = login(ANN, "pw-ann");
        // Items and screens pair by index; a null screen marks the item that opens a web page,
        // which is checked by the intent's data instead of a component.
        int[] items = {R.id.ll_myaccount, R.id.ll_contactus, R.id.tv_term_condition, R.id.tv_aboutus, R.id.tv_privacy_policy, R.id.ll_uppremium};
        Class<?>[] screens = {MyAccountActivity.class, ContactusActivity.class, TermsAndConActivity.class, AboutusActivity.class, PPActivity.class, null};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            await(() -> shadowOf(home).peekNextStartedActivity() != null);
            Intent next = shadowOf(home).getNextStartedActivity();
            if (screens[i] == null) {
                assertEquals("https://www.service.example/#pricing", next.getDataString());
                continue;
            }
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each screen is built from the exact intent the home screen sent and must show more
            // than 20 characters of text.
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
            assertTrue(text(screen, R.id.tv_text).length() > 20);
            if (screen instanceof MyAccountActivity)
                assertTrue(text(screen, R.id.tv_text).contains("Ann Active"));
            if (screen instanceof ContactusActivity) {
                screen.findViewById(R.id.tv_text).performClick();
                assertEquals("mailto:support@service.example", shadowOf(screen).getNextStartedActivity().getDataString());
            }
        }
        // Logout must open the login screen, finish the home screen and clear the session's user
        // id.
        home.findViewById(R.id.ll_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertTrue(SessionManager.getInstance(app).getUserID().isEmpty());
    }

    @Test
    public void expiredPlanAlertLeadsToTheBrowser() throws Exception {
        // This account's data gives an expired plan with membership id 3; the alert's button must
        // open the browser and keep the home screen running.
        HomeActivity home = login("ed@test.example", "pw-ed");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && SessionManager.getInstance(app).getMemberShipId() == 3);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().startsWith("Your account is expired!"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("http://www.service.example", shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(home.isFinishing());
    }

    @Test
    public void membershipSixOnAnotherDeviceLogsOut() throws Exception {
        // Membership 6 on another device must log out: the home screen finishes, the login screen
        // opens and the session is cleared.
        HomeActivity home = login("fay@test.example", "pw-fay");
        await(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SessionManager.getInstance(app).getUserID().isEmpty());
    }
}
