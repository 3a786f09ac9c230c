package com.draronix.ai;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.line.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import api.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part as the system does it: the replacement API server on this machine, bound and started
 * services that reach the real service instances, a device id, VPN use allowed; and a main looper driven until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DEVICE_ID = "5a8f3c2e9b1d4f60";
    Application app;
    ApiServer api;
    VpnStateService ipsec;
    OpenVPNService openVpn;
    private final Map<String, Service> services = new HashMap<>();

    File[] dataDirs() {
        return new File[]{new File("src/test/resources/api"), new File("stubs/data")};
    }

    @Before
    public void setUpAndroid() throws Exception {
        api = new ApiServer(0, dataDirs());
        System.setProperty("vpn.api.url", "http://127.0.0.1:" + api.getPort() + "/apis/");
        System.setProperty("account.api.url", "http://127.0.0.1:" + api.getPort() + "/api/custom_service/?");
        app = RuntimeEnvironment.getApplication();
        ipsec = Robolectric.setupService(VpnStateService.class);
        openVpn = Robolectric.setupService(OpenVPNService.class);
        ComponentName ipsecName = new ComponentName(app, VpnStateService.class);
        ComponentName openVpnName = new ComponentName(app, OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(ipsecName), ipsecName, ipsec.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(openVpnName, openVpn.onBind(null)); // bound with any action
        services.put(ipsecName.getClassName(), ipsec);
        services.put(openVpnName.getClassName(), openVpn);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ShadowVpnService.setPrepareResult(null); // the user has allowed this app's VPN before
    }

    @After
    public void stopApi() {
        api.stop();
        if (openVpn.getManagement() != null)
            openVpn.getManagement().stopVPN(false);
    }

    /**
     * Starts the manifest's launcher activity.
     */
    LoginActivity launch() throws ClassNotFoundException {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        return (LoginActivity) Robolectric.buildActivity(launcher, main).setup().get();
    }

    /**
     * Types the e-mail and password into the launcher's form, taps Log in and returns the home screen
     * that opens, once its server list has arrived.
     */
    HomeActivity login(String email, String password) throws Exception {
        final LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        final TextView country = home.findViewById(R.id.tv_country_name);
        await(() -> country.length() > 0);
        return home;
    }

    /**
     * Runs the main looper's tasks one at a time (the stopwatch never lets it idle) and hands started
     * services their intents, until done holds.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
            if (main.isIdle())
                Thread.sleep(5);
            main.runOneTask();
        }
    }
}
