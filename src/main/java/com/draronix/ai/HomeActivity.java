/*
 * Runs the main VPN screen: the chosen server, a connect button, the connection status and an
 * elapsed-time counter, with a side-menu switch that picks an IPsec (IKEv2-EAP) backend or an
 * OpenVPN backend. On creation it fetches the server list over Volley and binds to the backend
 * that the stored preference selects. From then on, callbacks redraw the UI: the IPsec
 * VpnStateService calls stateChanged, the OpenVPN VpnStatus listener calls updateState, and both
 * end in disabledUI, connectingUI or connectedUI. A tap on the connect button goes through
 * vpnConnect, which reads the status label to decide between starting and stopping. An IPsec start
 * builds and stores a profile, then passes a Bundle through confirmation, login and VpnService
 * consent before mService.connect; an OpenVPN start downloads a config file and hands it to
 * OpenVpnApi. The static server field, the status label text and the stopwatch start time kept in
 * SessionManager are shared by these paths.
 */
package com.draronix.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draronix.ai.residemenu.ResideMenu;
import com.draronix.ai.utils.SessionManager;
import com.draronix.ai.utils.SingletonRequestQueue;
import com.draronix.ai.vpn.Server;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.line.vpn.R;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.imc.ImcState;
import org.strongswan.android.security.TrustedCertificateEntry;

/**
 * Also acts as the IPsec service's state listener, so each change reported by VpnStateService
 * comes back through stateChanged and redraws the screen.
 */
public class HomeActivity extends AppCompatActivity implements VpnStateService.VpnStateListener {
    /**
     * Ad unit id given to every InterstitialAd that loadAdVpnConnect creates.
     */
    private static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";




    /**
     * Assigned in LoadCertificatesTask.onPostExecute with the manager loaded on the background
     * thread; it stays null until that task has finished.
     */
    TrustedCertificateManager certificateManager;
    private View leftMenu;
    private ResideMenu resideMenu;
    /**
     * The text of tvConnected also serves as state: vpnConnect, the country picker and
     * getServerList compare it with "Connected" to decide what a tap or a refresh does.
     */
    private TextView mUsername, tvLeftday, tvCountryName, tvConnected, tvProtected,
            tvLocation, tvStopwatch;
    /**
     * Checked selects the IPsec backend and unchecked selects OpenVPN; the choice is persisted
     * through SessionManager.setVPNType and restored in onCreate.
     */
    private Switch switchVpn;
    private SessionManager sm;
    private LinearLayout llLogut;
    private ProgressDialog mConnectDialog;
    private ProgressDialog mDisconnectDialog;
    /**
     * IPsec profile of the current connection; setupProfle sets it, updateView and
     * startVpnProfile(Intent) overwrite it, and stopIPsec deletes it from the database.
     */
    private VpnProfile profile;
    /**
     * Static, so the selected server outlives this activity instance while the process lives. It
     * is set from the first entry of the server list, the country picker, a request-123 result, or
     * the profile stored in the bound OpenVPN service.
     */
    private static Server server;
    private ProgressDialog mProgressDialog;
    private ImageView ivFlag;
    private ImageView ivConnectStatus;
    private ImageView ivOnoff;
    private SpinKitView spinKitView;
    private TextView tvTap;
    private AlertDialog mErrorDialog;
    /**
     * Highest connection ID whose error has already been handled; reportError ignores errors from
     * connections with an ID at or below it.
     */
    private long mDismissedConnectionID;
    /**
     * Bundle stashed by prepareVpnService so that onActivityResult can connect once the consent
     * step returns.
     */
    private Bundle mProfileInfo;
    /**
     * Opened in onCreate and closed in onDestroy; setupProfle inserts a profile here on each IPsec
     * start and stopIPsec deletes it again.
     */
    private VpnProfileDataSource dataSource;
    /**
     * Request code for the system VPN consent activity; onActivityResult handles 123 separately as
     * a server-selection result.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    /**
     * Intent extra carrying either a profile UUID string or a positive long row ID;
     * startVpnProfile(Intent) tries the string form first.
     */
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";
    /**
     * Whether to use BYOD features or not
     */
    public static final boolean USE_BYOD = true;
    /**
     * These three Bundle keys carry the profile name, the reconnect flag and the needs-password
     * flag between onVpnProfileSelected, ConfirmationDialog, LoginDialog and startVpnProfile.
     */
    private static final String PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME";
    private static final String PROFILE_RECONNECT = "org.strongswan.android.MainActivity.RECONNECT";
    private static final String PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD";
    /**
     * Keys under which onSaveInstanceState stores the two error-bookkeeping IDs; initSetupIPsec
     * reads them back.
     */
    private static final String KEY_ERROR_CONNECTION_ID = "error_connection_id";
    private static final String KEY_DISMISSED_CONNECTION_ID = "dismissed_connection_id";
    /**
     * One tag shared by all dialogs here, so removeFragmentByTag clears whichever of them is
     * showing before a new one is added.
     */
    private static final String DIALOG_TAG = "Dialog";

    /**
     * Intent action to directly start a certain profile by passing its UUID via
     * EXTRA_VPN_PROFILE_ID.
     */
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";

    /**
     * Intent action to directly stop a certain VPN connection.
     */
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";

    /**
     * First local CA entry that LoadCertificatesTask finds or imports; loadCertificate does
     * nothing while it is null, so a connect tap before the task finishes starts nothing on the
     * IPsec path.
     */
    private TrustedCertificateEntry certificateEntry;
    private static final String PROFILE_DISCONNECT = "DISCONNECT";
    /**
     * True between onStart and onStop; handleIntent registers the state listener only when this is
     * true, because onStart registers only if the service was already bound.
     */
    private boolean mVisible;
    /**
     * Bound IPsec state service; null until mServiceConnection fires and again after the service
     * disconnects, so most callers check it before use.
     */
    private VpnStateService mService;

    /**
     * Main-thread handler that runs the stopwatch runnable and the delayed stop calls in
     * stopOpnVpn and stopIPsec.
     */
    Handler handler;
    /**
     * Stopwatch state: StartTime is an uptimeMillis base, TimeBuff is an offset added to the
     * elapsed time, and UpdateTime is their sum; the first three fields start at 0 as long fields
     * do by default.
     */
    long MillisecondTime, StartTime, TimeBuff, UpdateTime = 0L;
    /**
     * Recomputed from UpdateTime on every tick of runnable.
     */
    int Seconds, Minutes, Hours;


    /**
     * Connection to the IPsec state service; once bound it acts on the launching intent and, if
     * the activity is visible, starts listening for state changes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
            // handleIntent runs here and not in onCreate because starting, stopping and redrawing
            // all need mService, which is only available from this point.
            handleIntent();
        }
    };
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Filled by getServerList and cleared before each refill so that entries are not duplicated;
     * the country-picker adapter is given this same list object.
     */
    private ArrayList<Server> serverArrayList = new ArrayList<>();
    private InterstitialAd interstitialAdConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window content extend beyond the screen decorations on
        // API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        }
        setContentView(R.layout.activity_home);

        handler = new Handler();
        // Session data (name, plan, membership, stored start time, backend choice) comes from this
        // shared SessionManager instance throughout the activity.
        sm = SessionManager.getInstance(HomeActivity.this);


        // attach to current activity;
        resideMenu = new ResideMenu(this, R.layout.home_menu, -1);
        resideMenu.setBackground(R.drawable.bg_layout);
        resideMenu.attachToActivity(this);
        resideMenu.setScaleValue(0.6f);
        resideMenu.setShadowVisible(false);

        leftMenu = resideMenu.getLeftMenuView();
        // the menu can't be opened by swiping in either direction
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);

        // The menu button toggles the side menu, which is the only way to open it because swiping
        // is disabled in both directions.
        findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!resideMenu.isOpened()) {
                    resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
                } else {
                    resideMenu.closeMenu();
                }
            }
        });
        // Starts loading the interstitial early so that one may be ready by the first tap on the
        // connect button.
        loadAdVpnConnect();

        // These four views belong to the side-menu layout, so they are looked up on leftMenu and
        // not on the activity's own content view.
        switchVpn = leftMenu.findViewById(R.id.switch1);
        mUsername = leftMenu.findViewById(R.id.tv_username);
        llLogut = leftMenu.findViewById(R.id.ll_logout);
        tvLeftday = leftMenu.findViewById(R.id.tv_leftday);
        tvCountryName = findViewById(R.id.tv_country_name);
        tvConnected = findViewById(R.id.tv_connected);
        tvProtected = findViewById(R.id.tv_protected);
        tvLocation = findViewById(R.id.tv_location);
        tvStopwatch = findViewById(R.id.tv_stopwatch);
        ivFlag = findViewById(R.id.iv_flag);
        ivConnectStatus = findViewById(R.id.iv_connect_status);
        ivOnoff = findViewById(R.id.iv_onoff);
        spinKitView = findViewById(R.id.spin_kit);
        tvTap = findViewById(R.id.tv_tap);

        // Fills the name and remaining days from cached session values before onResume refreshes
        // them from the network.
        setupData();
        // Without a connection the server list cannot load, so the dialog cannot be cancelled and
        // its only button finishes the activity.
        if (!internetCheck()) {
            new android.support.v7.app.AlertDialog.Builder(HomeActivity.this).setCancelable(false)
                    .setTitle("Alert").setMessage("No internet connection, Please recheck and try again.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
        } else {
            getServerList();
        }


        llLogut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resideMenu.isOpened())
                    resideMenu.closeMenu();
                // Clears the session before opening the login screen, and finish() removes this
                // screen from the back stack.
                sm.logoutUser();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        });

        findViewById(R.id.view_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text is the only connected check here; changing server is refused
                // while it reads Connected, so the picker cannot swap the server behind a running
                // tunnel.
                if (tvConnected.getText().toString().equals("Connected")) {
                    Toast.makeText(getApplicationContext(), "Please First Disconnect VPN!", Toast.LENGTH_SHORT).show();
                } else
                    openCountryDialog();
            }
        });

        findViewById(R.id.ll_vpnconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG", "show ad call");
                // The ad call returns at once, so connecting or disconnecting proceeds without
                // waiting for the ad to close.
                showinterstitialAdVpnConnect();
                vpnConnect();
            }
        });

        leftMenu.findViewById(R.id.ll_uppremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resideMenu.isOpened())
                    resideMenu.closeMenu();
                // Each menu item launches its screen after 200 ms, after closeMenu has been
                // called, so the menu's closing animation has started first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.service.example/#pricing"));
                        startActivity(intent);
                    }
                }, 200);
            }
        });
        leftMenu.findViewById(R.id.ll_myaccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resideMenu.isOpened())
                    resideMenu.closeMenu();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getApplicationContext(), MyAccountActivity.class));
                    }
                }, 200);
            }
        });

        leftMenu.findViewById(R.id.ll_contactus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resideMenu.isOpened())
                    resideMenu.closeMenu();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getApplicationContext(), ContactusActivity.class));
                    }
                }, 200);
            }
        });
        leftMenu.findViewById(R.id.tv_term_condition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resideMenu.isOpened())
                    resideMenu.closeMenu();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getApplicationContext(), TermsAndConActivity.class));
                    }
                }, 200);
            }
        });
        leftMenu.findViewById(R.id.tv_aboutus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resideMenu.isOpened())
                    resideMenu.closeMenu();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getApplicationContext(), AboutusActivity.class));
                    }
                }, 200);
            }
        });
        leftMenu.findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resideMenu.isOpened())
                    resideMenu.closeMenu();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getApplicationContext(), PPActivity.class));
                    }
                }, 200);
            }
        });

        // Must be open before any IPsec setup runs, since setupProfle and stopIPsec write to it.
        dataSource = new VpnProfileDataSource(HomeActivity.this);
        dataSource.open();
        // The switch is set before the listener is attached, so restoring the saved backend does
        // not fire onCheckedChanged and trigger a second setup.
        switchVpn.setChecked(sm.isVPNType());
        switchVpn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the choice and then binds and initialises the newly chosen backend;
                // savedInstanceState is the Bundle that onCreate received.
                sm.setVPNType(isChecked);
                if (isChecked)
                    initSetupIPsec(savedInstanceState);
                else
                    initSetupOpenVpn();
            }
        });

        // The initial setup follows the restored switch state, so the backend used last time is
        // bound on launch.
        if (switchVpn.isChecked())
            initSetupIPsec(savedInstanceState);
        else
            initSetupOpenVpn();

    }


    /**
     * Binds the IPsec state service, loads or imports the CA certificate off the main thread, and
     * restores the error bookkeeping. Binding is asynchronous: mService stays null until
     * mServiceConnection fires, and certificateEntry stays null until the task finishes.
     */
    private void initSetupIPsec(Bundle savedInstanceState) {
        bindService(new Intent(getApplicationContext(), VpnStateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // THREAD_POOL_EXECUTOR runs the certificate task in parallel instead of on the default
        // serial executor that DownloadTask's execute uses.
        new LoadCertificatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Both IDs start at 0, so any connection with a positive ID can report an error unless
        // restored values say otherwise.
        mErrorConnectionID = 0;
        mDismissedConnectionID = 0;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_ERROR_CONNECTION_ID)) {
                // The IDs were saved with putSerializable as boxed Long values, hence the casts;
                // both keys are written together, so checking one is enough.
                mErrorConnectionID = (Long) savedInstanceState.getSerializable(KEY_ERROR_CONNECTION_ID);
                mDismissedConnectionID = (Long) savedInstanceState.getSerializable(KEY_DISMISSED_CONNECTION_ID);
            }
        }
    }

    /**
     * Binds the OpenVPN service and installs a VpnStatus listener that maps three connection
     * levels onto the three UI states; any other level leaves the UI unchanged.
     */
    private void initSetupOpenVpn() {

        Intent intent = new Intent(HomeActivity.this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        VpnStatus.initLogCache(getApplicationContext().getCacheDir());
        // Removing the previous listener first keeps repeated calls, such as each toggle of the
        // switch, from adding another one.
        VpnStatus.removeStateListener(stateListener);
        VpnStatus.addStateListener(stateListener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
                Log.d("onReceive", level.toString() + " " + state + " " + logmessage);
                // The UI changes are posted to the main thread, because views may only be touched
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
                            disabledUI();
                        else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
                            connectingUI();
                        else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                            connectedUI();
                        }
                    }
                });
            }
        });
    }

    /**
     * The status label decides the direction and the switch decides the backend. Any label other
     * than Connected, including Connecting... and Disconnecting..., leads to a start attempt.
     */
    private void vpnConnect() {
        if (tvConnected.getText().toString().equals("Connected")) {
            if (switchVpn.isChecked())
                stopIPsec();
            else
                stopOpnVpn();
        } else {
            if (switchVpn.isChecked())
                loadCertificate();
            else
                startOpnVpn();
        }
    }

    /**
     * Does nothing until a server has been chosen. Otherwise it shows the connecting state and
     * downloads the server's .ovpn file from the API base (which the vpn.api.url system property
     * can override) plus ovpns/ and the server's file name.
     */
    private void startOpnVpn() {
        if (server == null)
            return;
        connectingUI();
        new DownloadTask(getApplicationContext()).execute(System.getProperty("vpn.api.url", "http://203.0.113.10/apis/") + "ovpns/" + server.getOpenVPNFile());
    }

    /**
     * Acts only when the OpenVPN service is bound and has a management interface. The spinner
     * appears at once, the real stop call runs after 2000 ms, and the stopwatch resets
     * immediately; the Not Connected UI comes later from the state listener.
     */
    private void stopOpnVpn() {
        if (opnVpnService != null && opnVpnService.getManagement() != null) {
            ivOnoff.animate().scaleX(0f).scaleY(0f).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ivOnoff.setVisibility(View.GONE);
                    spinKitView.setVisibility(View.VISIBLE);
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    opnVpnService.getManagement().stopVPN(false);
                }
            }, 2000);

            tvConnected.setText("Disconnecting...");

            // for stop watch time
            sm.setStartTime(0);
            // With the stored and in-memory start times zeroed, the next connectedUI counts from
            // zero rather than from the old connection's start.
            MillisecondTime = 0L;
            StartTime = 0L;
            TimeBuff = 0L;
            UpdateTime = 0L;
            Seconds = 0;
            Minutes = 0;
            Hours = 0;
            tvStopwatch.setText("00:00:00");
            // Stops the ticking runnable, which otherwise keeps reposting itself.
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Requires the bound IPsec service. The profile of this connection is deleted first, because
     * setupProfle inserts a new one with a random UUID on every start; the disconnect itself runs
     * after 2000 ms, and updateView shows the disabled state later.
     */
    private void stopIPsec() {
        if (mService != null) {
            if (profile != null) {
                Log.v("profile", profile.getId() + "");
                dataSource.deleteVpnProfile(profile);
            }
            ivOnoff.animate().scaleX(0f).scaleY(0f).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ivOnoff.setVisibility(View.GONE);
                    spinKitView.setVisibility(View.VISIBLE);
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.disconnect();
                }
            }, 2000);

            tvConnected.setText("Disconnecting...");

            // for stop watch time
            sm.setStartTime(0);
            MillisecondTime = 0L;
            StartTime = 0L;
            TimeBuff = 0L;
            UpdateTime = 0L;
            Seconds = 0;
            Minutes = 0;
            Hours = 0;
            tvStopwatch.setText("00:00:00");
            handler.removeCallbacks(runnable);
        }
    }


    /**
     * Saves the error bookkeeping so that a recreated activity does not show an error again once
     * it has been handled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ERROR_CONNECTION_ID, mErrorConnectionID);
        outState.putSerializable(KEY_DISMISSED_CONNECTION_ID, mDismissedConnectionID);
    }


    /**
     * Shows the server name and loads the flag image from assets/flag/ by the server's flag file
     * name; a missing asset is only logged and leaves the previous flag. Requires server to be
     * non-null.
     */
    private void setCurrentServer() {
        tvCountryName.setText(server.getServerName());
        try (InputStream flag = getAssets().open("flag/"
                + server.getFlag())) {
            Bitmap bitmap = BitmapFactory.decodeStream(flag);
            ivFlag.setImageBitmap(bitmap);
        } catch (IOException ex) {
            Log.e("error", ex.getMessage());
            ex.printStackTrace();
        }
    }

    // Runnable code for stop watch time
    public Runnable runnable = new Runnable() {
        // Recomputes the elapsed time from StartTime on every tick and reposts itself with no
        // delay, so it keeps running until removeCallbacks(runnable). Example: an UpdateTime of
        // 3725000 ms gives Seconds 3725, Minutes 62 and Hours 1, then Seconds 5 and Minutes 2
        // after the modulo steps, shown as 01:02:05.
        public void run() {

            // StartTime is an uptimeMillis value, which counts from boot, so a start time stored
            // in SessionManager only lines up with the clock within the same boot.
            MillisecondTime = SystemClock.uptimeMillis() - StartTime;

            UpdateTime = TimeBuff + MillisecondTime;

            Seconds = (int) (UpdateTime / 1000);

            Minutes = Seconds / 60;

            // Hours is not wrapped, so beyond 99 hours the %02d field grows to three digits.
            Hours = Minutes / 60;

            Seconds = Seconds % 60;

            Minutes = Minutes % 60;

            tvStopwatch.setText(""
                    + String.format("%02d", Hours)
                    + ":"
                    + String.format("%02d", Minutes)
                    + ":"
                    + String.format("%02d", Seconds)
            );

            handler.postDelayed(this, 0);
        }

    };

    // updates the UI from the state of the IPsec service
    public void updateView() {
        // Returns early once the activity is finishing, so a late service callback does not update
        // views of a screen that is closing.
        if (isFinishing()) {
            return;
        }
        Log.v("updateview", "start");
        // Requires mService to be non-null; stateChanged, onStart and handleIntent only reach this
        // point once the service is bound.
        long connectionID = mService.getConnectionID();
        // The profile comes from the service, so after recreation the header shows the profile of
        // the active connection and not the last selected server.
        profile = mService.getProfile();
        VpnStateService.State state = mService.getState();
        VpnStateService.ErrorState error = mService.getErrorState();
        ImcState imcState = mService.getImcState();
        Log.v("state", state + "");
        if (profile != null) {
            String vpnName = profile.getName();
            String vpnGateway = profile.getGateway();
            tvCountryName.setText(vpnName);
            tvLocation.setText(vpnGateway);
            // set country flag
            try (InputStream flag = getAssets().open("flag/"
                    + profile.getmFlag())) {
                Bitmap bitmap = BitmapFactory.decodeStream(flag);
                ivFlag.setImageBitmap(bitmap);
            } catch (IOException ex) {
                Log.e("error", ex.getMessage());
            }

        }
        // When reportError returns true, the state switch below is skipped so the UI is not reset
        // after the message.
        if (reportError(connectionID, error, imcState)) {
            return;
        }
        Log.v("updateview", "middle" + state);

        switch (state) {
            case DISABLED:
                disabledUI();
                // When the tunnel is down and no servers have loaded yet, the list is requested
                // again.
                if (serverArrayList.isEmpty())
                    getServerList();
                break;
            case CONNECTING:
                connectingUI();
                break;
            case CONNECTED:
                // for stop watch time
                connectedUI();
                break;
            case DISCONNECTING:
                // stopIPsec has already set Disconnecting..., so nothing changes here.
                break;
        }
    }

    private void disabledUI() {
        // Clearing the stored start time makes the next connectedUI count from zero.
        sm.setStartTime(0);
        tvTap.setText("Tap to Connect");
        ivOnoff.setImageResource(R.drawable.buttonoff);
        ivConnectStatus.setImageResource(R.drawable.ic_cross);
        // Scaling back to 1 undoes the shrink done by connectingUI or the stop methods; the
        // spinner is hidden only when the animation ends.
        ivOnoff.animate().scaleX(1f).scaleY(1f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                ivOnoff.setVisibility(View.VISIBLE);
                spinKitView.setVisibility(View.GONE);

            }
        });
        tvConnected.setTextColor(getResources().getColor(R.color.colorRed));
        tvConnected.setText("Not Connected");
        tvProtected.setText("Not protected yet.");

    }

    private void connectingUI() {
        // Shrinks the power icon to zero over 300 ms and then swaps it for the spinner, the
        // reverse of the animation in disabledUI and connectedUI.
        ivOnoff.animate().scaleX(0f).scaleY(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                ivOnoff.setVisibility(View.GONE);
                spinKitView.setVisibility(View.VISIBLE);
            }
        });
        tvConnected.setText("Connecting...");

    }

    private void connectedUI() {
        // Restores the power icon, swaps in the connected images, and starts the stopwatch.
        ivOnoff.animate().scaleX(1f).scaleY(1f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                ivOnoff.setVisibility(View.VISIBLE);
                spinKitView.setVisibility(View.GONE);

            }
        });
        ivOnoff.setImageResource(R.drawable.buttonon);
        ivConnectStatus.setImageResource(R.drawable.ic_connected);
        tvTap.setText("Tap to Disconnect");
        tvProtected.setText("You are protected!");
        tvConnected.setTextColor(getResources().getColor(R.color.colorGreen));
        tvConnected.setText("Connected");
        Log.v("updateview", "middle" + sm.getStartTime());

        // A non-zero stored start time means a connection was already running before this activity
        // resumed, so the stopwatch continues from it; otherwise it starts from now.
        if (sm.getStartTime() != 0) {
            StartTime = sm.getStartTime();
            Log.v("starttime", StartTime + "");
        } else
            StartTime = SystemClock.uptimeMillis();

        // Starts the tick loop; each tick then reposts itself.
        handler.postDelayed(runnable, 0);
    }

    /**
     * Hide the connect dialog if it is visible
     */
    private void hideProgressDialog() {
        // The progress dialog is the only one actually dismissed; the connect dialog reference is
        // just cleared alongside it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mConnectDialog = null;
        }
    }

    /**
     * ID of the last connection whose error reportError accepted; clearError copies it into
     * mDismissedConnectionID.
     */
    private long mErrorConnectionID;

    /**
     * Check for errors of the current VPN connection.
     *
     * @param connectionID the connection to check
     * @param error        error state, NO_ERROR if there is none
     * @param imcState     state of the IMC integration
     * @return TRUE if the dialog has been handled and we don't reset the UI
     */
    private boolean reportError(long connectionID, VpnStateService.ErrorState error, ImcState imcState) {
        Log.v("state", connectionID + " cid");
        Log.v("state", mDismissedConnectionID + " mdid");

        // Only connections newer than the last handled one may report errors; older ones are
        // treated as error-free. Example: with mDismissedConnectionID 4, connectionID 4 is forced
        // to NO_ERROR, while connectionID 5 is recorded and its error goes through.
        if (connectionID > mDismissedConnectionID) {
            mErrorConnectionID = connectionID;
        } else {
            error = VpnStateService.ErrorState.NO_ERROR;
        }

        if (error == VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }

        hideProgressDialog();

        switch (error) {
            case AUTH_FAILED:
                // ImcState.BLOCK separates a failed health assessment from plain authentication
                // failure, and each gets its own message.
                if (imcState == ImcState.BLOCK) {
                    showErrorDialog(R.string.error_assessment_failed);
                } else {
                    showErrorDialog(R.string.error_auth_failed);
                }
                return true;

            // Returns false, so after the message updateView still redraws the UI from the current
            // state.
            case PEER_AUTH_FAILED:
                showErrorDialog(R.string.error_peer_auth_failed);
                return false;
            case LOOKUP_FAILED:
                showErrorDialog(R.string.error_lookup_failed);
                return true;
            case UNREACHABLE:
                showErrorDialog(R.string.error_unreachable);
                return true;
            // No message is shown for these cases; the state switch in updateView handles the UI.
            case GENERIC_ERROR:
            case NO_ERROR:
            default:
                return false;
        }
    }

    /**
     * Show an error message with the given resource string
     *
     * @param messageID message resource for the error text
     */
    private void showErrorDialog(int messageID) {
        // Shows the message as a short toast, then disconnects and marks this connection's error
        // as handled.
        Toast.makeText(getApplicationContext(), getString(messageID), Toast.LENGTH_SHORT).show();
        clearError();
    }

    /**
     * Make sure any other reported errors are ignored until a new connection is started
     */
    private void clearError() {
        // Disconnecting ends the failed connection, and copying its ID makes reportError suppress
        // further errors until a connection with a higher ID appears.
        if (mService != null) {
            mService.disconnect();
        }
        mDismissedConnectionID = mErrorConnectionID;
    }

    @Override
    public void stateChanged() {
        // Every state change from the IPsec service redraws the whole view.
        updateView();
    }

    private void loadCertificate() {
        // The IPsec start goes ahead only once LoadCertificatesTask has found or imported a CA
        // entry.
        if (certificateEntry != null) {
            setupProfle(certificateEntry);
        }
    }

    private void setupProfle(TrustedCertificateEntry entry) {
        // Builds an IKEv2-EAP profile from the selected server, with a new random UUID each time,
        // stores it in the database, keeps it in the profile field for stopIPsec, and hands it to
        // onVpnProfileSelected.
        if (server == null)
            return;
        VpnProfile profile = new VpnProfile();
        String vpnName = server.getServerName();
        String vpnGateway = server.getServerIP();
        // An empty server name falls back to the gateway address as the profile name.
        profile.setName(vpnName.isEmpty() ? vpnGateway : vpnName);
        profile.setGateway(vpnGateway);
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setmFlag(server.getFlag());
        profile.setUUID(UUID.randomUUID());
        VpnType selectedVpnType = profile.getVpnType();

        // When the type needs user credentials, they come from the session; an empty stored
        // password becomes null, which later makes startVpnProfile show LoginDialog.
        if (selectedVpnType.has(VpnType.VpnTypeFeature.USER_PASS)) {
            profile.setUsername(SessionManager.getInstance(getApplicationContext()).getVpnUname());
            String password = SessionManager.getInstance(getApplicationContext()).getPassword();
            profile.setPassword(password.isEmpty() ? null : password);
        }
        Log.v("size", vpnGateway + "");
        Log.v("size", profile.getUsername() + "");
        dataSource.insertProfile(profile);
        this.profile = profile;
        onVpnProfileSelected(profile);
    }

    /**
     * Import CA certificate from app's assets folder
     */
    private boolean importCertificate() {
        X509Certificate cert;

        // Runs on LoadCertificatesTask's background thread, which is why the failure toast is
        // posted to the UI thread.
        cert = parseCertificate();
        if (cert == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HomeActivity.this, R.string.cert_import_failed, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        if (storeCertificate(cert)) {
            return true;
        }
        return false;
    }

    /**
     * Parse Certificate from PEM or DER encoding
     */
    private X509Certificate parseCertificate() {
        CertificateFactory certFactory;
        X509Certificate cert = null;

        try {
            certFactory = CertificateFactory.getInstance("X.509");

            // Reads ca-cert.pem from assets; any parse or I/O failure leaves cert null, which
            // importCertificate reports with a toast.
            cert = (X509Certificate) certFactory.generateCertificate(getAssets().open("ca-cert.pem"));
        } catch (CertificateException ex) {
            ex.printStackTrace();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cert;
    }

    /**
     * Store Certificate in Application KeyStore
     */
    private boolean storeCertificate(X509Certificate cert) {
        try {
            // LocalCertificateStore is the keystore type of the IPsec library's local store;
            // load(null, null) opens it without a file or password.
            KeyStore ks = KeyStore.getInstance("LocalCertificateStore");

            ks.load(null, null);
            ks.setCertificateEntry(null, cert);
            // Resets the shared manager before LoadCertificatesTask calls load() again to read
            // back the stored certificate.
            TrustedCertificateManager.getInstance().reset();
        } catch (Exception e) {
            // Any failure, including an unknown keystore type, returns false, so the task leaves
            // certificateEntry null.
            e.printStackTrace();
            return false;
        }
        return true;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A START_PROFILE intent delivered to the running activity starts that profile directly;
        // DISCONNECT is handled only through handleIntent after binding.
        if (START_PROFILE.equals(intent.getAction())) {
            startVpnProfile(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mVisible = true;
        // Registers for state changes only if the service is already bound; on a first start
        // handleIntent does this once the binding completes.
        if (mService != null) {
            mService.registerListener(this);
            updateView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mVisible = false;
        // Unregistering here stops state callbacks while the activity is not visible; onStart
        // registers again.
        if (mService != null) {
            mService.unregisterListener(this);
        }
    }

    private void handleIntent() {
        // Acts on the intent that launched the activity, then registers as listener and redraws if
        // the activity is visible.
        Intent intent = getIntent();
        if (START_PROFILE.equals(intent.getAction())) {
            startVpnProfile(intent);
        } else if (DISCONNECT.equals(intent.getAction())) {
            disconnect(intent);
        }
        if (mVisible) {
            mService.registerListener(this);
            updateView();
        }
    }


    /**
     * Disconnect the VPN connection started for the profile in the given intent,
     * asking the user first if it belongs to another profile.
     *
     * @param intent Intent containing the EXTRA_VPN_PROFILE_ID
     */
    private void disconnect(Intent intent) {
        /* dismiss any previous dialogs */
        removeFragmentByTag(DIALOG_TAG);

        VpnProfile profile = null;
        /* get profile that was used to start this connection */
        String profileUUID = intent.getStringExtra(EXTRA_VPN_PROFILE_ID);
        // Uses a short-lived data source, opened and closed around the lookup, rather than the
        // dataSource field.
        if (profileUUID != null) {
            VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
            dataSource.open();
            profile = dataSource.getVpnProfile(profileUUID);
            dataSource.close();
        }

        if (mService != null) {
            // Nothing needs stopping when the state is neither connected nor connecting. A
            // matching profile is stopped without asking. Any other case (no profile extra, or a
            // different active profile) goes through ConfirmationDialog.
            if (mService.getState() != VpnStateService.State.CONNECTED &&
                    mService.getState() != VpnStateService.State.CONNECTING) {
                finish();
            } else if (profile != null && profile.equals(mService.getProfile())) {
                mService.disconnect();
                finish();
            } else {
                Bundle args = new Bundle();
                args.putBoolean(PROFILE_DISCONNECT, true);
                ConfirmationDialog dialog = new ConfirmationDialog();
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), DIALOG_TAG);
            }
        }
    }

    /**
     * Prepare the VpnService. If this succeeds the current VPN profile is
     * started.
     *
     * @param profileInfo Bundle containing the profile info
     */
    protected void prepareVpnService(Bundle profileInfo) {
        Log.v("size", "prepareVpnService");
        Intent intent = null;
        try {
            // prepare returns null when this app already holds VPN consent, or otherwise an intent
            // for the system consent screen.
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            /* this happens while an always-on VPN is active */
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
            return;
        }

        // Stored before either branch so that onActivityResult finds the profile whether it is
        // called directly or after the consent screen.
        this.mProfileInfo = profileInfo;
        if (intent != null) {
            try {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                /* the system has no VPN confirmation dialog */
                VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            }
        } else {
            /* user already granted permission to use VpnService */
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PREPARE_VPN_SERVICE connects the stashed profile, but only if the IPsec service is
        // bound; other result codes leave it unconnected.
        if (requestCode == PREPARE_VPN_SERVICE) {
            if (resultCode == RESULT_OK) {
                /* start selected VPN profile */
                if (mProfileInfo != null) {
                    Log.v("size", "onActivityResult");
                    if (mService != null) {
                        mService.connect(mProfileInfo, true);
                    }
                }
            }
        } else if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                // Expects a serializable "server" extra; a null value would fail in
                // setCurrentServer.
                server = (Server) data.getSerializableExtra("server");
                Log.v("server", "" + server.getServerName());
                setCurrentServer();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    public void onVpnProfileSelected(VpnProfile profile) {
        Log.v("size", "selected");
        // Packs the profile into a Bundle. While a connection is up, ConfirmationDialog asks
        // first; otherwise the profile starts directly. PROFILE_RECONNECT is true when the active
        // profile has the same ID, which selects the reconnect wording.
        Bundle args = new Bundle();
        args.putString(VpnProfileDataSource.KEY_UUID, profile.getUUID().toString());
        args.putLong(VpnProfileDataSource.KEY_ID, profile.getId());
        args.putString(VpnProfileDataSource.KEY_USERNAME, profile.getUsername());
        args.putString(VpnProfileDataSource.KEY_PASSWORD, profile.getPassword());
        args.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        args.putString(PROFILE_NAME, profile.getName());

        removeFragmentByTag(DIALOG_TAG);

        if (mService != null && mService.getState() == VpnStateService.State.CONNECTED) {
            args.putBoolean(PROFILE_RECONNECT, mService.getProfile().getId() == profile.getId());
            ConfirmationDialog dialog = new ConfirmationDialog();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), DIALOG_TAG);
        } else {
            startVpnProfile(args);
        }
    }

    /**
     * Removes the dialog with the given tag if it exists.
     * <p>
     * This manually commits the transaction.
     */
    public void removeFragmentByTag(String tag) {
        FragmentManager manager = getFragmentManager();
        // Only a dialog added under the given tag is found and removed; with none present nothing
        // happens.
        Fragment frag = manager.findFragmentByTag(tag);
        if (frag != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(frag);
            transaction.commit();
        }
    }

    /**
     * Check whether a VPN connection is currently established or being established
     * without an error.
     * <p>
     * This information is used by the ConfirmationDialog to show appropriate information.
     *
     * @return true if a VPN is connected and reconnection is possible
     */
    private boolean isConnected() {
        if (mService == null) {
            return false;
        }
        // Any error state counts as not connected, so a failed connection is replaced without a
        // prompt.
        if (mService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }

        return mService.getState() == VpnStateService.State.CONNECTED ||
                mService.getState() == VpnStateService.State.CONNECTING;
    }

    /**
     * Start the selected VPN profile
     *
     * @param args Bundle containing the profile info
     */
    private void startVpnProfile(Bundle args) {
        Log.v("size", "startVpnProfile");
        // A profile that needs a password and has none goes through LoginDialog, which fills
        // KEY_PASSWORD and then calls prepareVpnService; otherwise consent is requested at once.
        if (args.getBoolean(PROFILE_REQUIRES_PASSWORD) && args.getString(VpnProfileDataSource.KEY_PASSWORD) == null) {
            LoginDialog dialog = new LoginDialog();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), DIALOG_TAG);
        } else {
            prepareVpnService(args);
        }
    }

    /**
     * Load a VPN profile using the given profile object
     *
     * @param profile VpnProfile to connect
     */
    public void startVpnProfile(VpnProfile profile) {
        // Unlike onVpnProfileSelected, this compares profiles by UUID, also treats CONNECTING as
        // connected through isConnected, and puts no KEY_ID in the Bundle.
        Bundle args = new Bundle();
        args.putString(VpnProfileDataSource.KEY_UUID, profile.getUUID().toString());
        args.putString(VpnProfileDataSource.KEY_USERNAME, profile.getUsername());
        args.putString(VpnProfileDataSource.KEY_PASSWORD, profile.getPassword());
        args.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        args.putString(PROFILE_NAME, profile.getName());

        removeFragmentByTag(DIALOG_TAG);
        if (isConnected()) {
            args.putBoolean(PROFILE_RECONNECT, mService.getProfile().getUUID().equals(profile.getUUID()));
            ConfirmationDialog dialog = new ConfirmationDialog();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), DIALOG_TAG);
        } else {
            startVpnProfile(args);
        }
    }

    /**
     * Load a VPN profile based on a given intent
     * <p>
     * It uses the UUID or Long value stored in EXTRA_VPN_PROFILE_ID
     *
     * @param intent Intent containing the EXTRA_VPN_PROFILE_ID
     */
    private void startVpnProfile(Intent intent) {
        // The lookup assigns the profile field and not a local, so the profile found here is also
        // the one stopIPsec later deletes.
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
        dataSource.open();

        /* get profile that was selected */
        String profileUUID = intent.getStringExtra(EXTRA_VPN_PROFILE_ID);
        if (profileUUID != null) {
            profile = dataSource.getVpnProfile(profileUUID);
        } else {
            // A missing long extra, or one of 0 or less, means no profile; if nothing is found, a
            // toast is shown and the activity finishes.
            long profileId = intent.getLongExtra(EXTRA_VPN_PROFILE_ID, 0);
            if (profileId > 0) {
                profile = dataSource.getVpnProfile(profileId);
            }
        }
        dataSource.close();

        if (profile != null) {
            startVpnProfile(profile);
        } else {
            Toast.makeText(this, R.string.profile_not_found, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Dialog that lets the user confirm whether an active VPN connection should be replaced
     */
    public static class ConfirmationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // PROFILE_RECONNECT picks the wording: the same profile gets the reconnect prompt, a
            // different one gets the replace-connection warning. The title resource is a format
            // string filled with the profile name.
            final Bundle args = getArguments();
            int icon;
            int reconnect;
            int message;
            int title;
            if (args.getBoolean(PROFILE_RECONNECT)) {
                icon = android.R.drawable.ic_dialog_info;
                title = R.string.vpn_connected;
                message = R.string.vpn_profile_connected;
                reconnect = R.string.reconnect;
            } else {
                icon = android.R.drawable.ic_dialog_alert;
                title = R.string.connect_profile_question;
                message = R.string.replaces_active_connection;
                reconnect = R.string.connect;
            }
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setIcon(icon)
                    .setTitle(String.format(getString(title), args.getString(PROFILE_NAME)))
                    .setMessage(message)
                    .setPositiveButton(reconnect, new DialogInterface.OnClickListener() {
                        // Confirming starts the profile through startVpnProfile(Bundle), which may
                        // still show LoginDialog if a password is missing.
                        public void onClick(DialogInterface dialog, int id) {
                            ((HomeActivity) getActivity()).startVpnProfile(args);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ConfirmationDialog.this.dismiss();
                        }
                    })
                    .create();
        }
    }


    /**
     * Dialog that lets the user insert a password for the current VPN connection
     */
    public static class LoginDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Prefills the username from the Bundle; on confirm it writes the entered password
            // back into the same Bundle before asking for VPN consent.
            final Bundle args = getArguments();
            View view = getActivity().getLayoutInflater().inflate(R.layout.vpn_login_dialog, null);

            ((EditText) view.findViewById(R.id.username))
                    .setText(args.getString(VpnProfileDataSource.KEY_USERNAME));
            final EditText password = view.findViewById(R.id.password);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setView(view);
            builder.setTitle(getString(R.string.login_title));
            builder.setPositiveButton(R.string.login_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HomeActivity activity = (HomeActivity) getActivity();
                    // trim() also strips leading and trailing spaces from the password, and an
                    // empty entry becomes an empty string, not null.
                    args.putString(VpnProfileDataSource.KEY_PASSWORD, password.getText().toString().trim());
                    activity.prepareVpnService(args);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginDialog.this.dismiss();
                }
            });
            return builder.create();
        }

    }


    /**
     * Dialog shown to users of an unsupported platform explaining them so
     */
    public static class VpnNotSupportedError extends DialogFragment {

        static final String ERROR_MESSAGE_ID = "org.strongswan.android.VpnNotSupportedError.MessageId";

        /**
         * Display an error message that VPN is not supported on this platform
         *
         * @param activity  Activity to display dialog on
         * @param messageID String ID of the message to display
         */
        public static void showWithMessage(Activity activity, int messageID) {
            // The message ID travels as a fragment argument, so the dialog can rebuild its text
            // after recreation.
            Bundle args = new Bundle();
            args.putInt(ERROR_MESSAGE_ID, messageID);

            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(args);
            dialog.show(activity.getFragmentManager(), DIALOG_TAG);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int messageID = getArguments().getInt(ERROR_MESSAGE_ID);
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(messageID)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the data source opened in onCreate, and unbinds each service only if its
        // connection has delivered a binder.
        dataSource.close();
        if (mService != null)
            unbindService(mServiceConnection);
        if (opnVpnService != null)
            unbindService(mConnection);
        // Removes the exact listener instance that initSetupOpenVpn added, so VpnStatus no longer
        // calls into this destroyed activity.
        VpnStatus.removeStateListener(stateListener);
    }

    private void showPremiumAlert() {
        // The dialog cannot be cancelled; its button opens the web site for upgrading without
        // closing this screen.
        new android.support.v7.app.AlertDialog.Builder(this).setCancelable(false)
                .setTitle("Alert").setMessage("Your account is expired! Please upgrade your account.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.service.example"));
                startActivity(intent);
            }
        }).create().show();
    }

    private boolean internetCheck() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting treats a network that is still coming up as available; with no
        // active network the device counts as offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the start time saved in onPause and refreshes subscription and device data each
        // time the screen comes back.
        StartTime = sm.getStartTime();
        getProfileData();
        getDeviceNo();
        Log.v("starttime", StartTime + "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("starttime", StartTime + "");
        // Persists StartTime so that connectedUI can resume the stopwatch from it after the
        // activity has been recreated.
        sm.setStartTime(StartTime);
    }

    private void checkPremium() {
        // Hides the upgrade prompts only when the plan is neither trialing nor expired.
        if (!sm.getPlanStatus().equals("trialing")&& !sm.isExpirePlan()) {
            findViewById(R.id.ll_upgrade).setVisibility(View.GONE);
            leftMenu.findViewById(R.id.ll_uppremium).setVisibility(View.GONE);
        }
    }

    private void setupData() {
        mUsername.setText(sm.getName());
        // The remaining-day count comes from SessionManager, which getProfileData updates with a
        // new expiry date.
        tvLeftday.setText(sm.getLeftDayForSubs() + " day remainig");
    }

    private void checkPremiumAlert() {

        // The expiry alert appears only when SessionManager reports the plan as expired.
        if (sm.isExpirePlan())
            showPremiumAlert();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first. Otherwise two presses within 2000 ms are needed to exit,
        // and the stopwatch start time is saved just before exiting.
        if (resideMenu.isOpened())
            resideMenu.closeMenu();
        else {
            if (doubleBackToExitPressedOnce) {
                // for stop watch time
                sm.setStartTime(StartTime);
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(getApplicationContext(), "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    private void openCountryDialog() {
        // Shows the loaded servers in a bottom sheet; picking one replaces the static server,
        // updates the header and closes the sheet.
        View v = LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_countrysel, null, false);
        final MyAdapter adapter = new MyAdapter(serverArrayList, HomeActivity.this);
        final RecyclerView recyclerView = v.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        BottomSheetDialog dialog = new BottomSheetDialog(HomeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(v);
        // Clearing the sheet container's own background lets the rounded layout's background show
        // through.
        dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        dialog.show();
        adapter.setOnItemClickListner(new MyAdapter.OnItemClickListner() {
            @Override
            public void onItemClick(Server server) {
                HomeActivity.server = server;
                setCurrentServer();
                dialog.dismiss();
            }
        });
    }

    private void getServerList() {
        // Blocks the screen with a spinner that cannot be cancelled while the list loads; both the
        // success and the error paths dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(HomeActivity.this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest serverListRequest = new StringRequest(Request.Method.GET, System.getProperty("vpn.api.url", "http://203.0.113.10/apis/") + "get_servers.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progressDialog.dismiss();
                        try {
                            Log.v("response", response);
                            JSONObject jsonObject = new JSONObject(response);
                            // optInt gives 0 when status is missing, which takes the message
                            // branch.
                            int status = jsonObject.optInt("status");
                            if (status == 1) {
                                // optJSONArray gives null when data is missing; the resulting
                                // exception is caught below and the old list is already cleared.
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                serverArrayList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Reuses jsonObject for each element, since the outer object
                                    // is no longer needed after data is read.
                                    jsonObject = jsonArray.getJSONObject(i);
                                    Server server = new Server();
                                    server.setId(jsonObject.optString("id"));
                                    server.setServerName(jsonObject.optString("server_name"));
                                    server.setServerIP(jsonObject.optString("server_ip"));
                                    server.setIsActive(jsonObject.optString("isActive"));
                                    server.setFlag(jsonObject.optString("flag"));
                                    server.setBg(jsonObject.optString("bg"));
                                    server.setOpenVPNFile(jsonObject.optString("ovpn"));
                                    serverArrayList.add(server);
                                }
                                // A live connection keeps its server on display instead of being
                                // replaced by the first entry.
                                if (!serverArrayList.isEmpty() && !tvConnected.getText().toString().equals("Connected")) {
                                    server = serverArrayList.get(0);
                                    setCurrentServer();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("error", error.getMessage() + "");
                        Toast.makeText(getApplicationContext(), "Unknown Error - Internet Connection", Toast.LENGTH_SHORT).show();
                        // Any network error closes the screen, since nothing can be selected
                        // without a server list.
                        finish();
                    }
                }
        );
        SingletonRequestQueue.getInstance(getApplicationContext()).getRequestQueue().add(serverListRequest);
    }

    private void getIp() {
        // Asks a public IP echo service for the device's current public address and shows the
        // trimmed reply as the location text.
        StringRequest getIp = new StringRequest(Request.Method.GET, "https://icanhazip.com/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.v("response", response);
                            tvLocation.setText(response.trim());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", error.getMessage() + "");
                    }
                }
        );
        SingletonRequestQueue.getInstance(getApplicationContext()).getRequestQueue().add(getIp);
    }

    private void getProfileData() {

        // POSTs user_id and service=membership as form parameters to the account API, whose URL
        // the account.api.url system property can override.
        StringRequest profileRequest = new StringRequest(Request.Method.POST, System.getProperty("account.api.url", "https://service.example/api/custom_service/?"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        try {
                            Log.v("response", response.toString());
                            JSONObject jsonObject = new JSONObject(response);
                            int respond = jsonObject.optInt("respond");
                            if (respond == 1) {
                                JSONArray jsonArray = jsonObject.optJSONArray("result");

                                // Each active entry overwrites the stored expiry date, so with
                                // several active entries the last one wins.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.optJSONObject(i);
                                    String status = obj.optString("status");
                                    if (status.equals("active")) {
                                        sm.setExpiryDate(obj.optString("enddate"));
                                        setupData();
                                        // Runs once per active entry, so the expiry check sees
                                        // each newly stored date.
                                        checkPremiumAlert();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", error.getMessage() + "");
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", sm.getUserID());
                params.put("service", "membership");
                return params;
            }
        };
        SingletonRequestQueue.getInstance(getApplicationContext()).getRequestQueue().add(profileRequest);
    }

    private void getDeviceNo() {
        Log.d("TAG", "getDeviceNo");
        // The email is URL-encoded so characters such as + and @ survive in the query string.
        String deviceNoUrl = System.getProperty("account.api.url", "https://service.example/api/custom_service/?") + "service=get_device_id" + "&user_email=" + Uri.encode(sm.getEmail());
        Log.d("TAG", deviceNoUrl);

        StringRequest getDeviceReq = new StringRequest(Request.Method.GET, deviceNoUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("TAG", "onResponse");
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject result = jsonObject.getJSONObject("result");
                    String deviceId = result.getString("device_id");
                    JSONArray membershipArray = result.getJSONArray("membership");
                    Log.d("TAG", deviceId);

                    Log.d("TAG", String.valueOf(membershipArray.length()));

                    String android_id = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    if (membershipArray.length() > 0) {
                        // The last membership in the array is taken as the current one and stored
                        // in the session, where showinterstitialAdVpnConnect reads it.
                        String membership_id = membershipArray.getJSONObject(membershipArray.length() - 1).getString("membership_id");
                        sm.setKeyMembershipId(Integer.parseInt(membership_id));

                        // log out on a foreign device for these memberships
                        if (!android_id.equals(deviceId)) {
                            // Example: membership_id 6 on a device whose ANDROID_ID differs from
                            // the registered device_id logs out; membership_id 5 on the same
                            // device stays signed in.
                            if (Integer.parseInt(membership_id) >= 6) {
                                sm.logoutUser();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                                finish();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        SingletonRequestQueue.getInstance(getApplicationContext()).getRequestQueue().add(getDeviceReq);
    }


    private void showinterstitialAdVpnConnect() {
        // Only memberships 4 and 6 see the ad, and only once one has finished loading; otherwise
        // the tap goes straight to connecting.
        if (sm.getMemberShipId() == 4 || sm.getMemberShipId() == 6) {
            if (interstitialAdConnect != null && interstitialAdConnect.isLoaded()) {
                interstitialAdConnect.show();
            }
        }

    }

    private void loadAdVpnConnect() {
        // Creates a new InterstitialAd on each call and requests an ad; failure and close both
        // call this method again, so a new ad starts loading for the next tap.
        this.interstitialAdConnect = new InterstitialAd(this);
        this.interstitialAdConnect.setAdUnitId(ADMOB_AD_UNIT_ID);
        interstitialAdConnect.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("AdID", "loadAdVpnConnect AdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d("AdID", "onAdFailedToLoad");
                loadAdVpnConnect();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d("AdID", "onAdClosed");
                loadAdVpnConnect();
            }
        });

        if (this.interstitialAdConnect.isLoading() || this.interstitialAdConnect.isLoaded()) {
            return;
        }
        this.interstitialAdConnect.loadAd(new AdRequest.Builder().build());
    }

    private class LoadCertificatesTask extends AsyncTask<Void, Void, TrustedCertificateManager> {

        @Override
        protected void onPreExecute() {
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected TrustedCertificateManager doInBackground(Void... params) {
            // Loads local CA certificates in the background; if there are none, it imports the
            // bundled one and loads again, then keeps the first entry for loadCertificate.
            TrustedCertificateManager certMan = TrustedCertificateManager.getInstance().load();

            Hashtable<String, X509Certificate> localcerts = certMan.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL);
            List<TrustedCertificateEntry> items = new ArrayList<>();
            // Hashtable iteration order is unspecified, so with several local certificates the
            // entry picked as first is not fixed.
            for (Map.Entry<String, X509Certificate> entry : localcerts.entrySet()) {
                items.add(new TrustedCertificateEntry(entry.getKey(), entry.getValue()));
            }
            Log.v("size", items.size() + "");
            if (items.size() == 0) {
                if (importCertificate()) {
                    certMan = TrustedCertificateManager.getInstance().load();
                    localcerts = certMan.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL);
                    items.clear();
                    for (Map.Entry<String, X509Certificate> entry : localcerts.entrySet()) {
                        items.add(new TrustedCertificateEntry(entry.getKey(), entry.getValue()));
                    }
                    Log.v("size", items.size() + "");
                    if (items.size() != 0) {
                        // certificateEntry is written here on the background thread and read later
                        // on the main thread by loadCertificate.
                        certificateEntry = items.get(0);
                    }
                }
            } else {
                certificateEntry = items.get(0);
            }
            return certMan;
        }

        @Override
        protected void onPostExecute(TrustedCertificateManager certman) {
            // Hands the loaded manager to the activity on the main thread and clears the title-bar
            // progress shown in onPreExecute.
            certificateManager = certman;
            setProgressBarIndeterminateVisibility(false);
        }

    }

    /**
     * Bound OpenVPN service; null until mConnection fires and again after it disconnects, which
     * stopOpnVpn and onDestroy check.
     */
    protected OpenVPNService opnVpnService;
    /**
     * Kept so that initSetupOpenVpn and onDestroy can remove the exact listener instance that was
     * added.
     */
    private VpnStatus.StateListener stateListener;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            opnVpnService = binder.getService();
            // If the OpenVPN service already holds a server from an earlier start, that server
            // becomes the selection, so the header matches the running tunnel.
            if (opnVpnService.getMyProfile() != null) {
                server = opnVpnService.getMyProfile();
                setCurrentServer();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            opnVpnService = null;
        }
    };

    /**
     * Downloads an .ovpn config as text on a background thread; failed is set alongside the
     * returned string so onPostExecute can tell an error message from config content.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private boolean failed;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            String ovpnFile = "";

            try {
                URL url = new URL(sUrl[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                // Any status other than 200 counts as a failure, and the status line becomes the
                // toast text.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return "Server returned HTTP " + urlConnection.getResponseCode()
                            + " " + urlConnection.getResponseMessage();
                }
                // download the file
                inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);
                BufferedReader bReader = new BufferedReader(isReader);
                String str = "";

                // readLine drops line endings, so a newline is added back after each line to keep
                // the config's line structure.
                while ((str = bReader.readLine()) != null) {
                    ovpnFile += str + "\n";
                }

            } catch (Exception e) {
                failed = true;
                return e.toString();
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }

                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return ovpnFile;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On failure the error text is shown and the UI returns to the idle state that
            // connectingUI replaced.
            if (failed) {
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                disabledUI();
            } else if (!result.isEmpty()) {
                try {
                    // Starts OpenVPN with the downloaded config, then stores the server on the
                    // bound service, where mConnection reads it back on the next bind.
                    OpenVpnApi.startVpn(getApplicationContext(), result, null, null);
                    opnVpnService.setMyProfile(server);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
