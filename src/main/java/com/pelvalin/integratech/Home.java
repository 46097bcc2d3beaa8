/*
 * Drives the main screen from sign-in to live device state. onCreate builds the helpers and
 * adapters, registers with EventBus and asks AccountChooser for an account; onAccount then
 * configures RESTClient from the account's user data, requests the view list and starts the XMPP
 * service. The view list builds the drawer tree, and the selected node's id goes to
 * populateDeviceView, whose details lead to updateRecyclerViewData. That method picks cards, icons
 * or the map and, once the session is CONNECTED, reads and subscribes the shown bundles' devices.
 * Device states, errors and subscription failures arrive as EventBus events on the main thread and
 * are matched to features of the bundles the current adapter holds.
 */
package com.pelvalin.integratech;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvalin.integratech.account.AccountChooser;
import com.pelvalin.integratech.controller.NavigationTreeBuilder;
import com.pelvalin.integratech.controller.NavigationTreeElementViewHolder;
import com.pelvalin.integratech.controller.NotifyListener;
import com.pelvalin.integratech.controller.PasscodeDialogListener;
import com.pelvalin.integratech.controller.ReconnectManager;
import com.pelvalin.integratech.controller.SelectedFeatureManager;
import com.pelvalin.integratech.controller.TimeSynchronization;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.device.AdapterCard;
import com.pelvalin.integratech.device.AdapterIcon;
import com.pelvalin.integratech.device.IconViewDialog;
import com.pelvalin.integratech.device.Manager;
import com.pelvalin.integratech.device.SelectedFeatureAdapter;
import com.pelvalin.integratech.firebase.MessagingService;
import com.pelvalin.integratech.fragment.AccountFragment;
import com.pelvalin.integratech.fragment.DefaultViewFragment;
import com.pelvalin.integratech.fragment.MediaExtractorFragment;
import com.pelvalin.integratech.fragment.ScanFragment;
import com.pelvalin.integratech.fragment.VideoFragment;
import com.pelvalin.integratech.rest.AuthenticationTokenProvider;
import com.pelvalin.integratech.rest.ExtractorTask;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.rest.User;
import com.pelvalin.integratech.rest.View;
import com.pelvalin.integratech.utility.PasscodeDialog;
import com.pelvalin.integratech.utility.WrapGridLayoutManager;
import com.pelvalin.integratech.view.MapView;
import com.pelvalin.logger.Log;
import com.pelvalin.mediautils.MediaCenter;
import com.pelvalin.network.DomainResolver;
import com.pelvalin.network.Protocol;
import com.pelvalin.network.xmpp.XMPPTransport;
import com.pelvalin.widget.activity.WidgetManagerActivity;
import com.pelvalin.xmpp.smack.SmackService;
import com.pelvalin.xmppservice.DeviceErrorType;
import com.pelvalin.xmppservice.ServiceManager;
import com.pelvalin.xmppservice.StatusCodes;
import com.pelvalin.xmppservice.XMPPService;
import com.pelvalin.xmppservice.eventbus.state.Device;
import com.pelvalin.xmppservice.eventbus.state.FeatureReport;
import com.pelvalin.xmppservice.eventbus.state.Service;
import com.pelvalin.xmppservice.eventbus.state.Subscription;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: the drawer's tree of views, the chosen view as cards, icons or a map, the status line, and the
 * fragments that FragmentStateManager opens over it. It gets the signed-in account, points RESTClient at its server
 * and starts the XMPP session with what the server hands out.
 */
public class Home extends AppCompatActivity implements TreeNode.TreeNodeClickListener,
        VideoFragment.MediaExtractionInterface {

    /**
     * The fully qualified class name, used as the tag of every log line here and in the nested
     * receivers.
     */
    final String TAG = Home.class.getName();
    /**
     * View tag key of a navigation node whose view's bundles are cached.
     */
    final int CACHED = R.id.home_cached;
    /**
     * Static, so it keeps the last value set by onCreate. LARGE and XLARGE screens count as
     * tablets, and the flag picks the weight sum and the icon grid's column count.
     */
    static boolean isTablet;

    /**
     * Implemented by AccountFragment. requestUser calls it on the UI thread with either the user
     * or the HTTP error code.
     */
    public interface UserListener {
        void onError(int responseCode);

        void onUser(User user);
    }

    public interface ShowButton {
        void onShow(boolean show);
    }

    // Views, bound by Home_ViewBinding
    FrameLayout fragmentContainer;
    LinearLayout homeBaseContainer;
    SwipeRefreshLayout homeFragmentMain;
    RecyclerView deviceView;
    FloatingActionButton floatingActionButton;
    MapView mapView;
    LinearLayout navigationLayout;
    NavigationView navigationView;
    ContentLoadingProgressBar progressBar;
    DrawerLayout rootLayout;
    ImageView statusIconView;
    TextView statusTextView;
    Toolbar toolbar;

    /**
     * searchItem is the search action, and isSearchResult is true while the drawer lists the
     * results of a non-empty query, which tells a collapse of the search box to reload the full
     * list.
     */
    MenuItem searchItem;
    boolean isSearchResult;
    ActionMode actionMode;

    /**
     * Binds to XMPPService; used to save the XMPP account, log in and log out.
     */
    ServiceManager XMPPServiceManager;
    Account account;
    AccountChooser accountChooser;
    AccountManager am;
    SharedPreferences prefs;

    AdapterCard adapterCard;
    AdapterIcon adapterIcon;
    AdapterIcon mapAdapter;
    /**
     * Bundles in the order their "order" property gives, then by id.
     */
    final Comparator<? super BundleData> bundleComparator = (first, second) -> {
        // Integer.compare is used instead of subtraction because MAX_VALUE minus a negative order
        // would overflow. For example, order 2 against an unordered bundle sorts the ordered one
        // first, and two unordered bundles with ids 5 and 3 sort 3 first.
        int order = Integer.compare(orderOf(first), orderOf(second));
        return order != 0 ? order : Integer.compare(first.getId(), second.getId());
    };
    /**
     * A synchronized list that the map mode is reset from. setBundlesToAdapter holds this list's
     * lock while it filters its argument.
     */
    final List<BundleData> currentBundles = Collections.synchronizedList(new ArrayList<>());

    TreeNode currentNode;
    /**
     * Null until a rendering type is chosen; getBundlesFromAdapter then falls back to the card
     * adapter.
     */
    View.RenderingTypeTemplates currentRenderingType;
    ArrayList<View.ViewRenderingType> renderingTypes = new ArrayList<>();
    /**
     * Stays NO_VIEW_ID until a view is chosen. Pull-to-refresh does nothing while it has that
     * value.
     */
    int selectedViewId = DefaultViewFragment.NO_VIEW_ID;
    NavigationTreeBuilder treeBuilder;

    Manager deviceManager;
    MediaCenter mediaCenter;
    Handler uiHandler;
    LayoutManager layoutManager;
    SelectedFeatureManager selectedFeatureManager;
    TimeSynchronization timeSynchronization;

    /**
     * Set by startXMPPService and cleared when the session reaches CONNECTED.
     */
    boolean isReconnecting;
    boolean logOutButtonPressed;
    ReconnectManager reconnectManager;
    /**
     * The state of the last Service event. It is null before the first one, and reads of device
     * values wait until it is CONNECTED.
     */
    SmackService.State serviceState;

    ServiceManager.OperationResult setAccountResult;
    DomainResolver.DomainResolverResponse xmppDomainResolverResponse;
    String userDefinedHost;
    String resolvableServerAddress;

    /**
     * Only shut down in onDestroy, and only when it was created.
     */
    ScheduledThreadPoolExecutor scheduledThreadExecutor;
    Runnable resubscribeRunnable;
    /**
     * Read from preferences in readPreferences, with a resource default.
     */
    long resubscribePeriod;

    private Unbinder unbinder;
    private Menu menu;

    /**
     * Only ConnectionResult.SUCCESS counts. Every other result, such as a required update, gives
     * false.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Bundles with no properties or no ORDER property get Integer.MAX_VALUE, which sorts them
     * after all ordered bundles.
     */
    private static int orderOf(BundleData bundle) {
        com.pelvalin.integratech.rest.Bundle.BundleProperty order = bundle.getProperties() == null ? null
                : bundle.getProperties().get(com.pelvalin.integratech.rest.Bundle.PropertyType.ORDER);
        return order == null ? Integer.MAX_VALUE : order.getBundleOrder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logger is set up before anything else here logs.
        Log.initLogger();
        setContentView(R.layout.activity_home);
        // Binding fills the view fields; every field use below, starting with the toolbar, needs
        // it first.
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // The toggle links the drawer to the toolbar's home button, and syncState draws the
        // indicator for the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, rootLayout, toolbar, R.string.app_name,
                R.string.app_name);
        rootLayout.addDrawerListener(toggle);
        toggle.syncState();

        // The main-looper handler lets REST, XMPP and timer callbacks post UI work.
        uiHandler = new Handler(Looper.getMainLooper());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A tapped push notification names the view to show; the navigation selects it when built.
        int notifiedViewId = getIntent().getIntExtra(MessagingService.KEY_VIEW_ID, DefaultViewFragment.NO_VIEW_ID);
        // NO_VIEW_ID is also the default when the intent has no extra, so a plain launch leaves
        // the stored selection alone.
        if (notifiedViewId != DefaultViewFragment.NO_VIEW_ID) {
            prefs.edit().putInt(NavigationTreeBuilder.SELECTED_VIEW, notifiedViewId).apply();
        }
        am = AccountManager.get(this);
        // Masking keeps only the size bits of screenLayout; small and normal screens are below
        // LARGE and give false.
        isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // A tablet's screen shares the cards with a video from the start (a weight sum of 1 is full screen).
        homeBaseContainer.setWeightSum(isTablet ? 2 : 1);
        readPreferences();

        // Each of the three arguments is a visibility value, or -1 to leave that view as it is.
        // For example, (-1, -1, GONE) hides only the home screen behind a page.
        FragmentStateManager.getInstance().init(this, (toolView, idHome, idBack) -> {
            if (toolView != -1) {
                fragmentContainer.setVisibility(toolView);
            }
            if (idHome != -1) {
                toolbar.setVisibility(idHome);
            }
            if (idBack != -1) {
                // Home's screen, its toolbar included, behind a page
                findViewById(R.id.home_screen).setVisibility(idBack);
            }
        });
        // Starting in HOME lets onBackPressed hand the back key to the activity, which closes it.
        FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.HOME, null);

        mediaCenter = new MediaCenter();
        // Changes can come from any thread, so the update is posted to the UI. The position is
        // checked against the current adapter because the list may have changed since it was
        // taken.
        SelectedFeatureAdapter.BundleChangeListener bundleChangeListener = position -> uiHandler.post(() -> {
            RecyclerView.Adapter adapter = deviceView.getAdapter();
            if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
                adapter.notifyItemChanged(position);
            }
        });
        // notifyListener is a field initializer, so it is already set before onCreate runs.
        selectedFeatureManager = new SelectedFeatureManager(findViewById(R.id.home_fragment_selected_feature_layout),
                findViewById(R.id.home_fragment_selected_feature_list), notifyListener, bundleChangeListener);
        deviceManager = new Manager(this, mediaCenter, uiHandler, bundleChangeListener);
        deviceManager.setRestClient(RESTClient.getInstance());
        Home$15 fullScreenVideoListener = new Home$15(this);
        // The card, icon and map displays share one full-screen video listener and one selection
        // listener, so selecting a feature behaves the same in each.
        adapterCard = new AdapterCard(this, deviceManager, fullScreenVideoListener,
                selectedFeatureManager.getSelectionListener(), deviceManager);
        adapterIcon = new AdapterIcon(this, deviceManager, getFragmentManager(), fullScreenVideoListener,
                selectedFeatureManager.getSelectionListener(), deviceManager);
        // The map mode uses the icon adapter's instance rather than an adapter of its own.
        mapAdapter = adapterIcon;
        mapView.init(this, IconViewDialog.newInstance(deviceManager, fullScreenVideoListener,
                selectedFeatureManager.getSelectionListener(), deviceManager), fullScreenVideoListener, deviceManager,
                selectedFeatureManager);
        // Each callback reads layoutManager when it runs, not when it is registered.
        mapView.addMapDownloadListener(new MapView.MapDownloadingListener() {
            @Override
            public void onDownloadMapStarted() {
                layoutManager.showLoadingLayout(Home.this);
            }

            @Override
            public void onDownloadMapCompleted() {
                layoutManager.hideLayout(Home.this);
            }

            @Override
            public void onDownloadMapFailed() {
                layoutManager.showErrorLayout(Home.this, getString(R.string.error_not_found_resource));
            }
        });
        // currentRenderingType is still null here; it becomes set once a rendering type is chosen.
        layoutManager = new LayoutManager(this, deviceView, mapView, currentRenderingType, selectedFeatureManager);
        // TimeSynchronization decides when the button shows, and the visibility change is posted
        // to the UI. A tap on the button goes back to TimeSynchronization.
        timeSynchronization = new TimeSynchronization(this, show -> uiHandler.post(() ->
                floatingActionButton.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE)));
        floatingActionButton.setOnClickListener(timeSynchronization);
        reconnectManager = new ReconnectManager();
        // The reconnect timer restarts the service flagged as a reconnect.
        reconnectManager.setRunnable(() -> startXMPPService(true));
        homeFragmentMain.setOnRefreshListener(() -> {
            // The swipe spinner stops at once; populateDeviceView shows its own progress bar while
            // the view reloads.
            homeFragmentMain.setRefreshing(false);
            if (selectedViewId != DefaultViewFragment.NO_VIEW_ID) {
                populateDeviceView(selectedViewId, true);
            }
        });
        // Starts the media center on the first draw of the container; see MediaCenterStart.
        homeBaseContainer.getViewTreeObserver().addOnPreDrawListener(new MediaCenterStart(this));
        // Runs against whatever bundles the current adapter holds at run time, not those present
        // when it was built.
        resubscribeRunnable = () -> deviceManager.subscribeBundleDevices(getBundlesFromAdapter());

        XMPPServiceManager = new ServiceManager(this, XMPPService.class);
        // Used both for the login started by startXMPPService's path and for logout. Any error
        // shows the not-running layout.
        setAccountResult = new ServiceManager.OperationResult() {
            @Override
            public void onResult() {
                Log.d(TAG, "[setAccountResult] XMPP login started");
            }

            @Override
            public void onError(Exception e, StatusCodes code) {
                Log.e(TAG, "[setAccountResult] " + code + " " + e);
                layoutManager.showErrorLayout(Home.this, getString(R.string.status_not_running));
            }
        };

        // Registering delivers the last sticky Service event at once, so onServiceState can run
        // before any account is chosen; the views it touches are already bound.
        EventBus.getDefault().register(this);
        layoutManager.showLoadingLayout(this);
        accountChooser = new AccountChooser();
        // Only the account is used; the error argument is ignored, and a null account ends in
        // finish via onAccount.
        accountChooser.chooseAccount(this, (result, error) -> runOnUiThread(() -> onAccount(result)), false);
    }

    private void readPreferences() {
        // The stored int widens into the long field; without a stored value the resource default
        // applies.
        resubscribePeriod = prefs.getInt("resubscribe_interval", getResources().getInteger(R.integer.period_resubscribe_default));
        // The keep-screen-on flag follows the wake_state preference each time this runs, including
        // when leaving the settings.
        if (prefs.getBoolean("wake_state", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * With the signed-in account: RESTClient is pointed at its server, the views are loaded and the XMPP session
     * starts. Without one, the app closes.
     */
    private void onAccount(Account result) {
        if (result == null) {
            finish();
            return;
        }
        account = result;
        String domain = am.getUserData(account, "domain");
        userDefinedHost = am.getUserData(account, "key_host");
        String port = am.getUserData(account, "key_port");
        Protocol protocol = Protocol.getProtocol(am.getUserData(account, "key_protocol"));
        RESTClient rest = RESTClient.getInstance();
        // A missing or non-positive port is passed as null. For example, "0" gives null and "8443"
        // gives 8443.
        rest.setServerConfig(userDefinedHost, domain,
                port == null || Integer.parseInt(port) <= 0 ? null : Integer.valueOf(port), protocol);
        rest.setTokenProvider(tokenProvider);
        resolvableServerAddress = rest.getBaseScheme() + rest.getServerAddress();
        timeSynchronization.setServerDomain(domain);
        // The view list and the XMPP start are requested together without waiting on each other;
        // device reads wait for CONNECTED in either order.
        populateNavigationView();
        startXMPPService(false);
    }

    /**
     * The REST token is the account's "JWT" token; the account's authenticator signs in again for a new one.
     */
    private final AuthenticationTokenProvider tokenProvider = new AuthenticationTokenProvider() {
        @Override
        public void onRequestToken(Response response) {
            // Passing the activity lets the account's authenticator show its own screen. The
            // result arrives on uiHandler, and any failure, including a cancelled sign-in thrown
            // by getResult, goes to onError.
            am.getAuthToken(account, "JWT", null, Home.this, future -> {
                try {
                    response.onToken(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
                } catch (Exception e) {
                    response.onError(e);
                }
            }, uiHandler);
        }

        @Override
        public void onInvalidateToken(String token) {
            // Drops the rejected token from the account manager's cache for this account type, so
            // the next request obtains a new one.
            am.invalidateAuthToken("com.pelvalin.integratech", token);
        }
    };

    void startXMPPService(boolean reconnecting) {
        // Recorded before the REST call, so it is set when the configuration's callback runs.
        isReconnecting = reconnecting;
        RESTClient.getInstance().getXMPPConfiguration(new Home$29(this, reconnecting));
    }

    /**
     * Keeps the XMPP account that the server handed out, then logs in with it.
     */
    void saveXMPPLoginData(String host, String userJid, String authToken, int port, String domain, String bosh,
                           final ServiceManager.OperationResult result) {
        // Only the local part of the JID is saved: "name@domain" gives "name", and a JID without
        // '@' is used whole. Login starts only after the save succeeds, and a save error goes
        // straight to the caller's result.
        XMPPServiceManager.saveAccount(this, userJid.split("@")[0], authToken, host, port, domain, bosh, host, -1,
                new ServiceManager.OperationResult() {
                    @Override
                    public void onResult() {
                        XMPPServiceManager.login(Home.this, false, result);
                    }

                    @Override
                    public void onError(Exception e, StatusCodes code) {
                        result.onError(e, code);
                    }
                });
    }

    void populateNavigationView() {
        // All-null filters ask for the full list; a search passes its query as the second
        // argument.
        RESTClient.getInstance().getViewList(null, null, null, null, new NavigationViewsReceiver(this));
    }

    void populateDeviceView(int viewId, boolean show) {
        // Shown before the request so the user sees the load while the details are fetched.
        runOnUiThread(() -> progressBar.setVisibility(android.view.View.VISIBLE));
        RESTClient.getInstance().getViewDetails(viewId, new Home$25(this, viewId, show));
    }

    /**
     * The chosen view's rendering types become the entries of the view-types menu.
     */
    void toggleRenderingType() {
        runOnUiThread(() -> updateRenderingTypesSubMenus(renderingTypes));
    }

    /**
     * Does nothing before onCreateOptionsMenu stores the menu; that method calls this again once
     * the menu exists.
     */
    void updateRenderingTypesSubMenus(List<View.ViewRenderingType> types) {
        if (menu == null || menu.findItem(R.id.action_view_types) == null) {
            return;
        }
        SubMenu subMenu = menu.findItem(R.id.action_view_types).getSubMenu();
        subMenu.clear();
        if (types == null) {
            return;
        }
        for (int i = 0; i < types.size(); i++) {
            // Each type's index is its item id and order, and onOptionsItemSelected maps the id
            // back to the list. For example, [cards, map] gives ids 0 and 1.
            subMenu.add(R.id.action_view_types, i, i, types.get(i).getName());
        }
    }

    /**
     * Shows the bundles that are not marked for removal, in the adapter of the current rendering type.
     */
    void setBundlesToAdapter(List<BundleData> bundles) {
        final ArrayList<BundleData> shown = new ArrayList<>();
        synchronized (currentBundles) {
            for (BundleData bundle : bundles) {
                if (bundle.getState() != BundleData.BundleCacheState.REMOVE) {
                    // Positions are renumbered over the kept bundles only. For example, states
                    // [kept, REMOVE, kept] give positions 0 and 1, which notifyBundle and the
                    // change listener rely on.
                    bundle.setAdapterPosition(shown.size());
                    shown.add(bundle);
                }
            }
        }
        runOnUiThread(() -> {
            // Both adapters get the same list, so switching between cards and icons needs no
            // reload.
            adapterCard.setBundles(shown);
            adapterIcon.setBundles(shown);
            adapterCard.notifyDataSetChanged();
            adapterIcon.notifyDataSetChanged();
        });
    }

    CopyOnWriteArrayList<BundleData> getBundlesFromAdapter() {
        // The map mode keeps its own copy of the bundles; any other value, null included, reads
        // the card adapter.
        if (currentRenderingType == View.RenderingTypeTemplates.MAP) {
            return mapView.getCurrentBundles();
        } else if (currentRenderingType == View.RenderingTypeTemplates.ICON_LIST) {
            return adapterIcon.getBundles();
        }
        return adapterCard.getBundles();
    }

    /**
     * Shows the bundles as cards, icons or on the map, then reads and subscribes their devices' features.
     */
    void updateRecyclerViewData(final View.RenderingTypeTemplates type, boolean show) {
        runOnUiThread(() -> {
            layoutManager.setCurrentRenderingType(type);
            if (type == View.RenderingTypeTemplates.MAP) {
                // Each map type with parameters sets the map name from its first parameter, so
                // when several match, the last one wins.
                for (View.ViewRenderingType renderingType : renderingTypes) {
                    if (renderingType.getType() == type && !renderingType.getParameters().isEmpty()) {
                        mapView.setMapName(renderingType.getParameters().get(0).getValue());
                    }
                }
                mapView.reset(this, getResources().getConfiguration().orientation, currentBundles, false);
            } else if (type == View.RenderingTypeTemplates.ICON_LIST) {
                // The icon grid has 6 columns on a tablet and 3 otherwise.
                deviceView.setLayoutManager(new WrapGridLayoutManager(this, isTablet ? 6 : 3));
                deviceView.setAdapter(adapterIcon);
            } else {
                deviceView.setLayoutManager(new LinearLayoutManager(this));
                deviceView.setAdapter(adapterCard);
            }
            // With show false the current layout, loading or error, stays in place.
            if (show) {
                layoutManager.hideLayout(this);
            }
            // Before the login has ended a request only fails; the login reads them (onServiceState).
            if (serviceState == SmackService.State.CONNECTED) {
                readShownDevices();
            }
        });
    }

    /**
     * Reads the values of the shown bundles' devices and subscribes to their changes.
     */
    void readShownDevices() {
        // One snapshot is used for both the read and the subscription, so both cover the same
        // bundles.
        CopyOnWriteArrayList<BundleData> bundles = getBundlesFromAdapter();
        deviceManager.getDevicesFeatureValue(bundles);
        deviceManager.subscribeBundleDevices(bundles);
    }

    void evaluateRESTError(int code) {
        // 401 and 403 show the unauthorized text; any other code shows the generic text followed
        // by the number, for example 500.
        String message = code == 401 || code == 403 ? getString(R.string.error_http_unauthorized)
                : getString(R.string.error_code) + code;
        layoutManager.showErrorLayout(this, message);
    }

    void lockNavigationDrawer(boolean lock) {
        // A locked drawer stays closed and ignores swipes until it is unlocked.
        runOnUiThread(() -> rootLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED));
    }

    /**
     * Ends the sessions and goes back to signing in, telling why when the bundle says.
     */
    void logout(Bundle bundle) {
        // The flag is set before the XMPP logout starts.
        logOutButtonPressed = true;
        String message = bundle != null ? bundle.getString("error_message") : null;
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        XMPPServiceManager.logout(this, setAccountResult);
        if (account != null) {
            // Clearing the logged state and dropping the cached JWT makes the next sign-in fetch a
            // fresh token; peekAuthToken reads the cached one without asking the authenticator.
            am.setUserData(account, "account_logged_state", null);
            am.invalidateAuthToken("com.pelvalin.integratech", am.peekAuthToken(account, "JWT"));
        }
        RESTClient.getInstance().invalidate();
        // CLEAR_TOP brings up a fresh Home that signs in again, and this instance finishes.
        startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    void closeFullScreenVideoFragment() {
        // Passing the state listener lets closing the video also apply the settings-leaving and
        // menu refresh steps.
        FragmentStateManager.getInstance().closeFullScreenVideoFragment(fragmentStateListener);
    }

    void modifyStatusElementsVisibility(int visibility) {
        runOnUiThread(() -> {
            statusIconView.setVisibility(visibility);
            statusTextView.setVisibility(visibility);
        });
    }

    void setMenuItemVisibility(int menuId, boolean visible) {
        if (menu != null && menu.findItem(menuId) != null) {
            menu.findItem(menuId).setVisible(visible);
        }
    }

    /**
     * A tap on the status line logs in again when the session is not connected.
     */
    void onStatusClick() {
        // Does nothing while connected or before an account is known.
        if (serviceState != SmackService.State.CONNECTED && account != null) {
            layoutManager.showLoadingLayout(this);
            startXMPPService(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentRenderingType == View.RenderingTypeTemplates.MAP && mapView != null) {
            // Only the map needs redrawing for the new orientation; the lists reflow on their own.
            mapView.rotate(this, newConfig.orientation, MapView.Rotation.NO_ROTATION.getDirection(), false);
        }
    }

    @Override
    public void onClick(TreeNode node, Object value) {
        // Nodes whose value is not a View are ignored.
        if (!(value instanceof View)) {
            return;
        }
        // The highlight moves from the old node to the new one.
        if (currentNode != null) {
            ((NavigationTreeElementViewHolder) currentNode.getViewHolder()).setHighlight(false);
        }
        currentNode = node;
        selectedViewId = ((View) value).getId();
        // Recording the node lets a rebuilt tree select the same view again.
        treeBuilder.setLastSelectedNode(node, selectedViewId);
        ((NavigationTreeElementViewHolder) node.getViewHolder()).setHighlight(true);
        rootLayout.closeDrawer(GravityCompat.START);
        populateDeviceView(selectedViewId, true);
    }

    @Override
    public void onExport(ExtractorTask request) {
        RESTClient.getInstance().createExtractTask(request, new ExportCallback(this));
    }

    // ---- menus and the fragments they open

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that rendering types and visibility changes can reach the menu later.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.overflow_menu_home, menu);
        // Build flags decide whether the notifications and widget manager entries show.
        menu.findItem(R.id.overflow_menu_notifications).setVisible(BuildConfig.NOTIFICATION_SUPPORT);
        menu.findItem(R.id.overflow_menu_widget_manager).setVisible(BuildConfig.WIDGET_MANAGER);
        searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query reloads the full list and clears the search flag.
                isSearchResult = !query.isEmpty();
                RESTClient.getInstance().getViewList(null, query.isEmpty() ? null : query, null, null,
                        new NavigationViewsReceiver(Home.this));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView; the list is only requested on
                // submit.
                return false;
            }
        });
        // The user ends a search with the collapse arrow or the back key, which lists every view again. (The box
        // also closes when a view's layout sets the menu again, which calls no listener and keeps the search's views;
        // an error layout collapses the box whether it is open or not.)
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (isSearchResult && item.isActionViewExpanded()) {
                    populateNavigationView();
                    isSearchResult = false;
                }
                return true;
            }
        });
        // Rendering types may have arrived before the menu existed, so the submenu is filled now.
        updateRenderingTypesSubMenus(renderingTypes);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentStateManager states = FragmentStateManager.getInstance();
        // The bounds check guards against a menu built from a longer type list than the current
        // one.
        if (item.getGroupId() == R.id.action_view_types && item.getItemId() < renderingTypes.size()) {
            currentRenderingType = renderingTypes.get(item.getItemId()).getType();
            updateRecyclerViewData(currentRenderingType, true);
            return true;
        }
        switch (item.getItemId()) {
            case R.id.overflow_menu_account:
                states.setState(FragmentStateManager.FragmentState.ACCOUNT, null);
                // setState runs first so that requestUser finds the AccountFragment as the current
                // fragment.
                requestUser();
                return true;
            case R.id.overflow_menu_settings:
                states.setState(FragmentStateManager.FragmentState.SETTINGS,
                        treeBuilder != null ? new ArrayList<>(treeBuilder.getViewMap().values()) : null);
                return true;
            case R.id.overflow_menu_exports:
                states.setState(FragmentStateManager.FragmentState.MEDIA_EXTRACTOR, mediaExtractorListener);
                return true;
            case R.id.overflow_menu_notifications:
                states.setState(FragmentStateManager.FragmentState.NOTIFICATION, null);
                return true;
            case R.id.overflow_menu_virtual_devices:
                states.setState(FragmentStateManager.FragmentState.VIRTUAL_DEVICE, null);
                return true;
            case R.id.overflow_menu_scan:
                states.setState(FragmentStateManager.FragmentState.QR_CAMERA, qrCodeListener);
                return true;
            case R.id.overflow_menu_widget_manager:
                startActivity(new Intent(this, WidgetManagerActivity.class)
                        .putExtra(AccountManager.KEY_ACCOUNT_NAME, SmackService.getBareJID()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The profile of the signed-in user, for the account fragment.
     */
    private void requestUser() {
        final android.support.v4.app.Fragment fragment = FragmentStateManager.getInstance().getCurrentFragment();
        // Any other fragment, or no signed-in account, means there is nobody to ask about.
        if (!(fragment instanceof AccountFragment) || account == null) {
            return;
        }
        final UserListener userListener = ((AccountFragment) fragment).getUserListener();
        // The user is looked up by the local part of the account name, as in saveXMPPLoginData;
        // both answers reach the fragment on the UI thread.
        RESTClient.getInstance().getUserDetails(account.name.split("@")[0], new RESTClient.UserListReceiver() {
            @Override
            public void onUser(User user) {
                runOnUiThread(() -> userListener.onUser(user));
            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(() -> userListener.onError(code));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first. Then, at HOME, the activity's default back applies;
        // otherwise the fragment manager steps back and calls fragmentStateListener.
        if (rootLayout.isDrawerOpen(GravityCompat.START)) {
            rootLayout.closeDrawer(GravityCompat.START);
        } else if (FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.HOME)) {
            super.onBackPressed();
        } else {
            FragmentStateManager.getInstance().onBackPressed(fragmentStateListener);
        }
    }

    /**
     * Leaving the settings applies them: the preferences are read again and a chosen default view is sent.
     */
    private final FragmentStateManager.FragmentStateListener fragmentStateListener = state -> {
        if (state == FragmentStateManager.FragmentState.SETTINGS
                || state == FragmentStateManager.FragmentState.SETTINGS_VIEWS) {
            readPreferences();
            // DefaultViewFragment.viewId is a static that the settings set; it is only sent when a
            // view was actually chosen.
            if (DefaultViewFragment.viewId != DefaultViewFragment.NO_VIEW_ID) {
                RESTClient.getInstance().setDefaultView(DefaultViewFragment.viewId,
                        new DefaultViewReceiver(this, DefaultViewFragment.viewId));
            }
        }
        // Setting the toolbar again and invalidating the menu makes onCreateOptionsMenu run again
        // for every state left, not only the settings.
        setSupportActionBar(toolbar);
        supportInvalidateOptionsMenu();
    };

    private final MediaExtractorFragment.MediaExtractorListener mediaExtractorListener =
            new MediaExtractorFragment.MediaExtractorListener() {
                @Override
                public void onGetTasks(int limit, int offset, RESTClient.MediaExtractorListResultReceiver receiver) {
                    // Each call passes the fragment's request straight to RESTClient with the
                    // fragment's own receiver.
                    RESTClient.getInstance().getExtractedTasks(limit, offset, receiver);
                }

                @Override
                public void onGetTask(int taskId, RESTClient.MediaExtractorResultReceiver taskReceiver) {
                    RESTClient.getInstance().getExtractedTask(taskId, taskReceiver);
                }

                @Override
                public void onDeleteTask(int taskId, RESTClient.MediaExtractorDeleteResultReceiver taskDeleteReceiver) {
                    RESTClient.getInstance().deleteExtractedTask(taskId, taskDeleteReceiver);
                }
            };

    /**
     * A scanned code that names a view opens it.
     */
    private final ScanFragment.QRCodeListener qrCodeListener = qr -> {
        try {
            // Surrounding whitespace is trimmed before parsing, so " 42\n" opens view 42. Any text
            // that is not a decimal int is shown as a toast.
            selectedViewId = Integer.parseInt(qr.trim());
            populateDeviceView(selectedViewId, true);
        } catch (NumberFormatException e) {
            Toast.makeText(this, qr, Toast.LENGTH_LONG).show();
        }
    };

    private final NotifyListener notifyListener = new NotifyListener() {
        @Override
        public int getViewId() {
            // Reports the view currently shown, or NO_VIEW_ID before any.
            return selectedViewId;
        }

        @Override
        public void onNotifyItemSetChanged(SelectedFeatureAdapter adapter) {
            // The notify is posted to the UI thread because the manager may call from elsewhere.
            runOnUiThread(adapter::notifyDataSetChanged);
        }

        @Override
        public void onSelectedFeaturesCleared() {
            // Before a view is shown, the list has no adapter yet.
            runOnUiThread(() -> {
                if (deviceView.getAdapter() != null) {
                    deviceView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onHistoryButtonClicked() {
            // The history button only logs here.
            Log.d(TAG, "[onHistoryButtonClicked]");
        }
    };

    // ---- what the XMPP session reports

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onServiceState(Service service) {
        // Only a change into CONNECTED does the connect work. For example, CONNECTING then
        // CONNECTED reads the devices and starts time sync, while a repeated CONNECTED only
        // updates the text; previous is null on the first event.
        SmackService.State previous = serviceState;
        serviceState = service.getState();
        statusTextView.setText(serviceState.name());
        if (serviceState == SmackService.State.CONNECTED && previous != SmackService.State.CONNECTED) {
            isReconnecting = false;
            reconnectManager.stopReconnectTimer();
            // Reads what is shown now; a view shown later is read by updateRecyclerViewData.
            readShownDevices();
            try {
                // A time synchronisation failure is logged and does not undo the connect handling
                // above.
                timeSynchronization.setTime(XMPPTransport.getInstance().get());
                timeSynchronization.startGetTimeHourly();
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.w(TAG, "[onServiceState] no time synchronisation: " + e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceState(Device.DeviceSuccess state) {
        // A device can appear in several bundles, so every matching feature is updated and its
        // bundle redrawn.
        for (BundleData.DeviceData.FeatureData feature : featuresOf(state)) {
            feature.setValue(state.getValue());
            // An event without attributes keeps the feature's earlier ones; only a non-empty map
            // replaces them.
            if (state.getAttributes() != null && !state.getAttributes().isEmpty()) {
                feature.setAttributes(state.getAttributes());
            }
            feature.setTimestamp(state.getTimestamp());
            feature.setState(com.pelvalin.integratech.data.FeatureState.CONNECTED);
            feature.clearErrorMessages();
            // A bundle's icon whose name holds this feature's value follows it.
            if (feature.getSuffixIndex() >= 0) {
                feature.getDevice().getBundle().setIconPath(resolvableServerAddress, true);
            }
            notifyBundle(feature);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceError(Device.DeviceError error) {
        // The error type comes from an explicit type first, then from the first listed error, and
        // falls back to UNKNOWN_ERROR.
        DeviceErrorType type = error.getErrorType() != null ? error.getErrorType()
                : error.getErrors() != null && !error.getErrors().isEmpty()
                ? DeviceErrorType.getDeviceErrorResult(error.getErrors().get(0)) : DeviceErrorType.UNKNOWN_ERROR;
        for (BundleData.DeviceData.FeatureData feature : featuresOf(error)) {
            deviceManager.setFeatureErrorState(feature, getString(type.getStringId()));
            // The device asks for a passcode: the user types it and the command goes again with it.
            if (type == DeviceErrorType.NOT_AUTHORIZED_PASSCODE_REQUIRED) {
                // One passcode dialog opens for each matching feature.
                android.app.AlertDialog dialog = new PasscodeDialog(this).show();
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new PasscodeDialogListener(dialog, feature, deviceManager));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscriptionFailed(Subscription.SubscriptionFailed failure) {
        for (BundleData.DeviceData.FeatureData feature : featuresOf(failure)) {
            // Every shown feature named by the failure is marked with the failure's own message.
            deviceManager.setFeatureErrorState(feature, getString(failure.getError().getStringId()));
        }
    }

    /**
     * The shown features of a device, which the bundles name as "namespace:feature".
     */
    private List<BundleData.DeviceData.FeatureData> featuresOf(FeatureReport report) {
        List<BundleData.DeviceData.FeatureData> found = new ArrayList<>();
        // A report missing its JID or feature matches nothing.
        if (report.getJid() == null || report.getFeature() == null) {
            return found;
        }
        for (BundleData bundle : getBundlesFromAdapter()) {
            // The bundles key members by JID and features by "namespace:feature"; for example,
            // namespace "ns" and feature "power" look up "ns:power". Each bundle yields at most
            // one feature.
            BundleData.DeviceData device = bundle.getMembersData().get(report.getJid());
            BundleData.DeviceData.FeatureData feature = device != null
                    ? device.getFeatureByName(report.getNamespace() + ":" + report.getFeature()) : null;
            if (feature != null) {
                found.add(feature);
            }
        }
        return found;
    }

    private void notifyBundle(BundleData.DeviceData.FeatureData feature) {
        // The position is the one setBundlesToAdapter assigned, checked against the adapter's
        // current size.
        int position = feature.getDevice().getBundle().getAdapterPosition();
        RecyclerView.Adapter adapter = deviceView.getAdapter();
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            adapter.notifyItemChanged(position);
        }
        // The map draws from its own state, so it is told separately.
        if (currentRenderingType == View.RenderingTypeTemplates.MAP) {
            mapView.stateChange(this, feature.getDevice().getBundle());
        }
    }

    @Override
    protected void onDestroy() {
        // EventBus is unregistered first, so no event handler runs during the teardown that
        // follows.
        EventBus.getDefault().unregister(this);
        if (scheduledThreadExecutor != null) {
            scheduledThreadExecutor.shutdownNow();
        }
        timeSynchronization.stopTimeSynchronization();
        reconnectManager.cancelReconnecting();
        accountChooser.destroy();
        deviceManager.destroy();
        mediaCenter.onStop();
        FragmentStateManager.getInstance().destroy();
        unbinder.unbind();
        super.onDestroy();
    }

    /**
     * A one-shot pre-draw hook, kept as a static nested class that holds Home explicitly.
     */
    static class MediaCenterStart implements ViewTreeObserver.OnPreDrawListener {
        final Home outer;

        MediaCenterStart(Home outer) {
            this.outer = outer;
        }

        public boolean onPreDraw() {
            // The media center may be null here; the listener still removes itself, so it runs once.
            if (outer.mediaCenter != null) {
                outer.mediaCenter.onStart();
            }

            outer.homeBaseContainer.getViewTreeObserver().removeOnPreDrawListener(this);
            // Returning true lets this draw go ahead.
            return true;
        }
    }

    static class NavigationViewsReceiver implements RESTClient.ViewListReceiver {
        final Home outer;

        NavigationViewsReceiver(Home outer) {
            this.outer = outer;
        }

        public void onViews(Integer nrOfViews, final List<View> views) {
            // Logs the reported count of views.
            Log.d(outer.TAG, "onViews nr of views: " + nrOfViews);
            // With no views, the empty layout is shown and any old view map is cleared, so lookups by
            // id find nothing.
            if (views.isEmpty()) {
                outer.layoutManager.showEmptyLayout(outer);
                if (outer.treeBuilder != null) {
                    outer.treeBuilder.getViewMap().clear();
                }

            } else {
                // The tree is rebuilt from scratch on the UI handler, replacing the previous
                // navigation view.
                outer.uiHandler.post(() -> {
                    outer.treeBuilder = new NavigationTreeBuilder();
                    outer.treeBuilder.setViewList(views);
                    outer.treeBuilder.buildView(outer.getApplicationContext());
                    AndroidTreeView treeView = outer.treeBuilder.getTreeView();
                    // Auto toggle and animation are off, and every node click goes to
                    // Home.onClick.
                    treeView.setUseAutoToggle(false);
                    treeView.setDefaultAnimation(false);
                    treeView.setDefaultNodeClickListener(outer);
                    outer.navigationLayout.removeAllViews();
                    android.view.View treeLayout = treeView.getView();
                    outer.navigationLayout.addView(treeLayout);
                    // All branches start expanded.
                    treeView.expandAll();
                    // Selection falls back from the last selected node to the default node; with
                    // neither, only the empty layout is shown.
                    outer.currentNode = outer.treeBuilder.getLastSelectedNode();
                    if (outer.currentNode == null) {
                        outer.currentNode = outer.treeBuilder.getDefaultNode();
                        if (outer.currentNode == null) {
                            outer.layoutManager.showEmptyLayout(outer);
                            return;
                        }
                    }

                    // Must be set before populateDeviceView, because its details response updates the
                    // UI only when the ids match.
                    outer.selectedViewId = ((View) outer.currentNode.getValue()).getId();
                    outer.populateDeviceView(outer.selectedViewId, true);
                    if (outer.treeBuilder.getDefaultNode() != null) {
                        ((NavigationTreeElementViewHolder) outer.treeBuilder.getDefaultNode().getViewHolder()).setUnderline(true);
                    }
                    ((NavigationTreeElementViewHolder) outer.currentNode.getViewHolder()).setHighlight(true);
                    // Runs the configuration handler with the current configuration, which redraws
                    // the map when the map mode is active.
                    outer.onConfigurationChanged(outer.getResources().getConfiguration());
                });
            }
        }

        public void onError(int code, String message) {
            Log.e(outer.TAG, "[populateNavigationView] Populate navigation view error. code = " + code);
            // Code -113 re-requests the navigation views, and the error still goes to the shared
            // handler.
            if (code == -113) {
                outer.populateNavigationView();
            }

            // Every failure also reaches the shared error layout.
            outer.evaluateRESTError(code);
        }
    }

    /**
     * Confirms a default-view change by moving the underline in the drawer to the new default.
     */
    static class DefaultViewReceiver implements RESTClient.ViewModifyResultReceiver {
        final Home outer;
        final int defaultViewId;

        DefaultViewReceiver(Home outer, int defaultViewId) {
            this.outer = outer;
            this.defaultViewId = defaultViewId;
        }

        public void onViewModificationSuccess(int viewId) {
            Log.d(outer.TAG, "Default view set successfully");
            // The old default node must lose its underline before setDefaultNode changes what
            // getDefaultNode returns.
            outer.runOnUiThread(() -> {
                ((NavigationTreeElementViewHolder) outer.treeBuilder.getDefaultNode().getViewHolder()).setUnderline(false);
                outer.treeBuilder.setDefaultNode(null, defaultViewId);
                ((NavigationTreeElementViewHolder) outer.treeBuilder.getDefaultNode().getViewHolder()).setUnderline(true);
            });
        }

        public void onError(int code, String message) {
            Log.e(outer.TAG, "Failed to set the default view. Error code = " + code);
            // A failed default-view change shows the shared error layout and leaves the underline
            // where it was.
            outer.evaluateRESTError(code);
        }
    }
}
