/*
 * Resolves a server address to ServiceInfo by two routes that may run together: a DNS SRV lookup
 * with MiniDnsResolver and, when Wi-Fi is on, mDNS discovery through NsdHelper, both on a
 * three-thread pool. Results are stored in DomainCache, and a cache-enabled call can take each
 * stored entry once until used states are reset. Each started route posts a one-minute timeout on
 * a main-looper Handler that reports TimeoutException unless resolveSucceed is set. The REST
 * wrappers share resolveSucceed and resolveError, so the first error of either route is held back
 * and only a later one reaches the caller. The XMPP wrappers go quiet after
 * setXMPPConnected(true).
 */
package com.pelvalin.network;

import android.content.Context;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvalin.logger.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.jivesoftware.smack.util.dns.minidns.MiniDnsResolver;
import org.json.JSONException;

public class DomainResolver {
    /**
     * TrafficStats tags set on the worker thread before each SRV or mDNS lookup, so the traffic of
     * the two routes can be told apart in network statistics.
     */
    private static final int NETWORK_TAG_SRV = 42;
    private static final int NETWORK_TAG_MDNS = 542;
    /**
     * Delays before SRVRunnable and MDNSRunnable fire; postDelayed reads them as milliseconds.
     */
    private static final int TIMEOUT_SRV = 60000; // 1 min
    private static final int TIMEOUT_MDNS = 60000; // 1 min
    /**
     * Thread count of every new networkExecutor, whether it is built by start, by resetAll or by a
     * resolve call that finds the pool shut down.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 3;

    /**
     * SRV names end in a dot because resolveSRV appends the address directly, so _https._tcp. plus
     * example.org queries _https._tcp.example.org; resolveMDNS strips a trailing dot from mDNS
     * types before handing them to NsdHelper.
     */
    private static final String NAME_SRV_XMPP = "_xmpp-client._tcp.";
    private static final String TYPE_MDNS_XMPP = "_xmpp-client._tcp";
    private static final String NAME_SRV_REST = "_https._tcp.";
    private static final String TYPE_MDNS_REST = "_https._tcp.";

    /**
     * Milliseconds that stop waits for executor threads after shutdownNow.
     */
    public final static short TIME_OUT_TERMINATION = 200;
    private static DomainResolver instance;
    static final String TAG = DomainResolver.class.getName();
    final DomainCache domainCache;
    /**
     * Read by isWorking; volatile because worker threads, the main-looper Handler and callers all
     * write these flags.
     */
    private volatile boolean SRVWorking;
    volatile boolean MDNSWorking;
    /**
     * Runs the timeout runnables on the main thread; start and resetAll replace it, so later
     * removals only reach posts made on the current instance.
     */
    private Handler resolveHandler = new Handler(Looper.getMainLooper());
    /**
     * resolveSucceed drops later responses and timeout errors once a caller confirms a result;
     * resolveError records that one REST error was already held back, so the next one is
     * forwarded.
     */
    private volatile boolean resolveSucceed;
    private volatile boolean resolveError;
    @Nullable
    private NsdHelper mNsdHelper;
    @Nullable
    private WifiManager wifiManager;
    /**
     * Caller callbacks stored by the public resolve methods; the timeout runnables report to these
     * directly, bypassing the wrappers.
     */
    @Nullable
    private DomainResolverResponse MDNSResponse;
    @Nullable
    private DomainResolverResponse SRVResponse;
    /**
     * While true, the XMPP wrappers drop every response and error from both routes.
     */
    private boolean isXMPPConnected;
    @Nullable
    DomainResolverResponse resolveMDNSResponse;
    @Nullable
    private DomainResolverResponse resolveSRVResponse;
    private ExecutorService networkExecutor;
    /**
     * Fires TIMEOUT_MDNS after resolveMDNS posts it. It reports only when a caller callback is set
     * and no success was confirmed, and it stops discovery and sets resolveError before calling
     * onError.
     */
    private Runnable MDNSRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "MDNSRunnable timeout");

            if (MDNSResponse == null) {
                Log.w(TAG, "The response callback is null!");
                return;
            }
            if (resolveSucceed) {
                Log.w(TAG, "Avoid the onError(), the request has succeeded.");
                return;
            }
            Log.w(TAG, "Send TimeoutException");
            if (mNsdHelper != null) {
                mNsdHelper.stopDiscovery();
            }
            resolveError = true;
            MDNSWorking = false;
            MDNSResponse.onError(new TimeoutException("MDNSRunnable timeout"));
        }
    };
    /**
     * Same checks as MDNSRunnable for the SRV route; it also stops any mDNS discovery in progress,
     * since both routes share the helper.
     */
    private Runnable SRVRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "SRVResponse timeout.");
            if (SRVResponse == null) {
                Log.w(TAG, "The response callback is null!");
                return;
            }
            if (resolveSucceed) {
                Log.w(TAG, "Avoid the onError(), the request has succeeded.");
                return;
            }
            Log.w(TAG, "Send TimeoutException");
            if (mNsdHelper != null) {
                mNsdHelper.stopDiscovery();
            }
            resolveError = true;
            SRVWorking = false;
            SRVResponse.onError(new TimeoutException("SRVResponse timeout."));
        }
    };

    /**
     * onResponse may run more than once per request, once per SRV record, and cached is true only
     * when the entry came from DomainCache.
     */
    public interface DomainResolverResponse {
        void onError(Exception e);

        void onResponse(@NonNull ServiceInfo serviceInfo, boolean cached, ResolveType resolveType);
    }

    /**
     * Private so getInstance hands out one shared instance; the DomainCache comes from the same
     * Context.
     */
    private DomainResolver(Context context) {
        domainCache = DomainCache.getInstance(context);
        SRVWorking = false;
        MDNSWorking = false;
    }

    public synchronized static DomainResolver getInstance(Context context) {
        if (instance == null) {
            instance = new DomainResolver(context);
        }
        return instance;
    }

    /**
     * Clear cache from resolved services
     *
     * @param domain - domain that will be removed from cache
     */
    public void invalidateCache(String domain) {
        // Removes every cache key that contains the domain as a substring, whatever its resolve
        // and service type.
        domainCache.invalidate(domain);
    }

    public boolean isWorking() {
        return SRVWorking || MDNSWorking;
    }

    public void removeCallbacks() {
        Log.d(TAG, "[removeCallbacks]");
        if (resolveHandler != null) {
            // A null token removes every pending post on this handler, which already covers both
            // timeout runnables.
            resolveHandler.removeCallbacksAndMessages(null);
            resolveHandler.removeCallbacks(SRVRunnable);
            resolveHandler.removeCallbacks(MDNSRunnable);
        }
    }

    /**
     * Also replaces the pool: shutdown lets tasks already queued on the old pool still run.
     * Marking cached entries unused lets each be returned from cache once more.
     */
    public void resetAll() {
        resetREST();
        resetXMPP();

        removeCallbacks();
        if (networkExecutor != null) {
            networkExecutor.shutdown();
        }
        networkExecutor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        resolveHandler = new Handler(Looper.getMainLooper());

        domainCache.resetUsedStates();
    }

    /**
     * resolveSucceed and resolveError are shared with the REST wrappers, so this also resets their
     * state.
     */
    public void resetXMPP() {
        resolveSucceed = false;
        resolveError = false;

        SRVWorking = false;
        MDNSWorking = false;
    }

    public void resolveRESTMDNS(String serverAddress, final DomainResolverResponse response, boolean resolveFromCache) {
        Log.i(TAG, "[resolveRESTMDNS] serverAddress: " + serverAddress);
        // An empty address is rejected at once, before MDNSWorking is set or a timeout is posted.
        if (TextUtils.isEmpty(serverAddress)) {
            if (response != null)
                response.onError(new IllegalArgumentException("Server address cannot be null!"));
            return;
        }

        MDNSResponse = response;
        MDNSWorking = true;

        resolveMDNS(TYPE_MDNS_REST, serverAddress, new DomainResolverResponse() {
            @Override
            public void onError(Exception e) {
                Log.e(TAG, "[resolveRESTMDNS - onError] exception: " + e + ", resolveError: " + resolveError);
                // Example: SRV fails first and sets resolveError; when mDNS then fails, the flag
                // is already true and the mDNS error reaches the caller. A single failure with no
                // second one stays silent until a timeout fires.
                if (resolveError && MDNSResponse != null) {
                    MDNSResponse.onError(e);
                } else
                    resolveError = true;
            }

            @Override
            public void onResponse(@NonNull ServiceInfo serviceInfo, boolean cached, ResolveType resolveType) {
                Log.i(TAG, "[resolveRESTMDNS - onResponse] serviceInfo: " + serviceInfo + " resolveSucceed: " + resolveSucceed + ", resolveType: " + resolveType);
                // After setResolveResult(true), later answers from this route are dropped.
                if (resolveSucceed) {
                    Log.w(TAG, "[resolveRESTMDNS - onResponse] Avoid to send response. The response has already been sent.");
                    return;
                }
                if (MDNSResponse != null) {
                    MDNSResponse.onResponse(serviceInfo, cached, resolveType);
                }
            }
        }, resolveFromCache);
    }

    /**
     * Unlike the mDNS variant, the address is not checked here; resolveSRV appends it to
     * NAME_SRV_REST as given.
     */
    public void resolveRESTSRV(String serviceAddress, DomainResolverResponse response, boolean resolveFromCache) {
        Log.i(TAG, "[resolveRESTSRV]");
        SRVResponse = response;
        SRVWorking = true;

        resolveSRV(NAME_SRV_REST, serviceAddress, new DomainResolverResponse() {
            @Override
            public void onError(Exception e) {
                Log.e(TAG, "[resolveRESTSRV - onError] e: " + e);
                Log.d(TAG, "[resolveRESTSRV - onError] resolveError: " + resolveError);

                // An SRV error leaves any earlier confirmed success in place.
                if (resolveError) {
                    if (SRVResponse != null) {
                        SRVResponse.onError(e);
                    }
                } else {
                    resolveError = true;
                }
            }

            @Override
            public void onResponse(@NonNull ServiceInfo serviceInfo, boolean cached, ResolveType resolveType) {
                Log.i(TAG, "[resolveRESTSRV - onResponse] Trying to send the response: " + serviceInfo);
                Log.d(TAG, "[resolveRESTSRV - onResponse] resolveSucceed: " + resolveSucceed);
                if (resolveSucceed) {
                    Log.w(TAG, "[resolveRESTSRV - onResponse] Avoid to return the response, already sent!");
                    return;
                }
                if (SRVResponse != null) {
                    SRVResponse.onResponse(serviceInfo, cached, resolveType);
                }
            }
        }, resolveFromCache);
    }

    public void resolveXMPPMDNS(String serviceAddress, DomainResolverResponse response, boolean resolveFromCache) {
        Log.i(TAG, "[resolveXMPPMDNS] serviceAddress: " + serviceAddress);
        if (TextUtils.isEmpty(serviceAddress)) {
            if (response != null)
                response.onError(new IllegalArgumentException("Service address cannot be null"));
            return;
        }

        MDNSResponse = response;
        MDNSWorking = true;
        resolveMDNS(TYPE_MDNS_XMPP, serviceAddress, new DomainResolverResponse() {
            @Override
            public void onError(Exception e) {
                // XMPP errors skip the resolveError handshake: each one reaches the caller unless
                // XMPP is already connected.
                if (!isXMPPConnected && MDNSResponse != null) {
                    MDNSResponse.onError(e);
                }
            }

            @Override
            public void onResponse(@NonNull ServiceInfo serviceInfo, boolean cached, ResolveType resolveType) {
                if (!isXMPPConnected && MDNSResponse != null)
                    MDNSResponse.onResponse(serviceInfo, cached, resolveType);
            }
        }, resolveFromCache);
    }

    public void resolveXMPPSRV(String serviceAddress, DomainResolverResponse response, boolean resolveFromCache) {
        Log.i(TAG, "[resolveXMPPSRV]");
        SRVResponse = response;
        SRVWorking = true;

        resolveSRV(NAME_SRV_XMPP, serviceAddress, new DomainResolverResponse() {
            @Override
            public void onError(Exception e) {
                if (!isXMPPConnected && SRVResponse != null) {
                    SRVResponse.onError(e);
                }
            }

            @Override
            public void onResponse(@NonNull ServiceInfo serviceInfo, boolean cached, ResolveType resolveType) {
                if (!isXMPPConnected && SRVResponse != null) {
                    Log.i(TAG, "[resolveXMPPSRV - onResponse] serviceInfo: " + serviceInfo + ", isCached: " + cached + ", resolveType: " + resolveType);
                    SRVResponse.onResponse(serviceInfo, cached, resolveType);
                }
            }
        }, resolveFromCache);
    }

    /**
     * The caller's verdict on a delivered result: true stops later responses and timeout errors,
     * false sets resolveError so the next REST error is forwarded; either way mDNS discovery
     * stops.
     */
    public void setResolveResult(boolean result) {
        this.resolveSucceed = result;
        this.resolveError = !result;
        if (mNsdHelper != null) {
            mNsdHelper.stopDiscovery();
        }
    }

    public void setWifiManager(@Nullable WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public void setXMPPConnected(boolean isXMPPConnected) {
        this.isXMPPConnected = isXMPPConnected;
    }

    /**
     * Run this or resetAll before the first resolve call, because resolveMDNS and resolveSRV call
     * isShutdown on networkExecutor.
     */
    public void start() {
        Log.i(TAG, "[start]");
        if (networkExecutor != null) {
            networkExecutor.shutdown();
        }
        networkExecutor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        resolveHandler = new Handler(Looper.getMainLooper());

        // Each path counts as working once it is started (resolveRESTMDNS runs only on Wi-Fi).
        SRVWorking = true;
    }

    public void stop() {
        Log.i(TAG, "[stop]");

        if (mNsdHelper != null) {
            mNsdHelper.stopDiscovery(true);
        }
        resolveHandler.removeCallbacksAndMessages(null);

        if (networkExecutor != null) {
            // shutdownNow interrupts running lookups; waiting at most TIME_OUT_TERMINATION ms
            // keeps stop from blocking for long.
            networkExecutor.shutdownNow();
            try {
                networkExecutor.awaitTermination(TIME_OUT_TERMINATION, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "[stop] awaitTermination: " + e);
            }
        }

        if (mNsdHelper != null) {
            mNsdHelper.stopDiscovery();
            mNsdHelper = null;
        }

        SRVWorking = false;
        MDNSWorking = false;
        resolveSucceed = false;
        // resolveError stays true after stop, so the first REST error of a new request is
        // forwarded at once until resetAll or resetXMPP clears it.
        resolveError = true;
        SRVResponse = null;
        MDNSResponse = null;
        wifiManager = null;
        resolveMDNSResponse = null;
        resolveSRVResponse = null;
    }

    private void resetREST() {
        resolveSucceed = false;
        resolveError = false;
    }

    private void resolveMDNS(final String serviceType, final String serverAddress, DomainResolverResponse response, boolean useCache) {
        Log.d(TAG, "[resolveMDNS]");
        // The wrapper is stored before the Wi-Fi check, so with Wi-Fi off or no WifiManager set
        // the call returns with no callback and no timeout posted.
        resolveMDNSResponse = response;

        if (wifiManager == null || !wifiManager.isWifiEnabled()) return;

        // Only a pending MDNSRunnable is dropped, so the SRV timeout still fires.
        resolveHandler.removeCallbacks(MDNSRunnable);
        resolveHandler.postDelayed(MDNSRunnable, TIMEOUT_MDNS);

        // DomainCache.get returns an entry only once until resetUsedStates, so a repeated cached
        // request goes to the network; on a hit the timeout stays posted.
        if (useCache) {
            ServiceInfo info = domainCache.get(ResolveType.MDNS.name(), serviceType, serverAddress);
            if (info != null) {
                Log.d(TAG, "[resolveMDNS] Found service info in cache. Returning value");
                if (resolveMDNSResponse != null) {
                    resolveMDNSResponse.onResponse(info, true, ResolveType.MDNS);
                }
                return;
            }
        }
        // Replaces a pool left shut down, for example by stop.
        if (networkExecutor.isShutdown()) {
            Log.d(TAG, "[resolveMDNS] Create new network executor");
            networkExecutor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }

        networkExecutor.execute(() -> {
            Log.d(TAG, "[resolveMDNS] Execute method");
            TrafficStats.setThreadStatsTag(NETWORK_TAG_MDNS);

            // The helper is rebuilt when none exists or the Wi-Fi IP address has changed since it
            // was made; if construction fails the task returns and the posted timeout reports the
            // failure.
            if (mNsdHelper == null || mNsdHelper.getIpAddress() != wifiManager.getConnectionInfo().getIpAddress()) {
                Log.d(TAG, "[resolveMDNS] Create a new Nsd helper");
                try {
                    mNsdHelper = new NsdHelper(wifiManager);
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "run: " + e);
                    return;
                }
                mNsdHelper.initializeNsd();
            }

            Log.d(TAG, "[resolveMDNS] Init Nsd helper");
            mNsdHelper.setServerAddress(serverAddress);
            // The trailing dot is stripped, so TYPE_MDNS_REST reaches NsdHelper as _https._tcp,
            // the same form as the XMPP type.
            if (serviceType.charAt(serviceType.length() - 1) == '.')
                mNsdHelper.setServiceType(serviceType.substring(0, serviceType.length() - 1));
            else
                mNsdHelper.setServiceType(serviceType);

            Log.d(TAG, "[resolveMDNS] Discovering service");
            // Each found service is cached before it is passed on; a cache failure is only logged
            // and the response is still delivered.
            mNsdHelper.discoverServices(new NsdHelper.DiscoveryResult() {
                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "[resolveMDNS - onError] " + e);
                    MDNSWorking = false;
                    if (resolveMDNSResponse != null)
                        resolveMDNSResponse.onError(e);
                }

                @Override
                public void onServiceFound(ServiceInfo serviceInfo) {
                    Log.i(TAG, "[resolveMDNS - onServiceFound] serviceInfo: " + serviceInfo);
                    try {
                        domainCache.add(ResolveType.MDNS.name(), serviceType, serviceInfo);
                    } catch (JSONException e) {
                        Log.w(TAG, "[resolveMDNS - onServiceFound] failed to add to cache with exception: " + e);
                    }
                    if (resolveMDNSResponse != null)
                        resolveMDNSResponse.onResponse(serviceInfo, false, ResolveType.MDNS);
                }
            });
        });
    }

    private void resolveSRV(final @NonNull String serviceType, final @NonNull String serviceAddress, final @NonNull DomainResolverResponse response, boolean useCache) {
        Log.d(TAG, "[resolveSRV] type: " + serviceType + ", serviceAddress: " + serviceAddress);
        resolveSRVResponse = response;
        final MiniDnsResolver dnsResolver = new MiniDnsResolver();
        final List failedLookups = new ArrayList<>();

        // Posted before the cache check, so the timeout stays scheduled even on a cache hit.
        resolveHandler.postDelayed(SRVRunnable, TIMEOUT_SRV);

        if (useCache) {
            ServiceInfo info = domainCache.get(ResolveType.SRV.name(), serviceType, serviceAddress);
            if (info != null) {
                Log.d(TAG, "[resolveSRV] Found service info in cache. Returning value");
                resolveSRVResponse.onResponse(info, true, ResolveType.SRV);
                return;
            }
        }

        if (networkExecutor.isShutdown()) {
            Log.d(TAG, "[resolveSRV] Create new network executor");
            networkExecutor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }
        networkExecutor.execute(() -> {
            Log.d(TAG, "[resolveSRV] Executor started ");
            TrafficStats.setThreadStatsTag(NETWORK_TAG_SRV);
            // The query name is the prefix plus the address, e.g. _xmpp-client._tcp. with
            // chat.example.org gives _xmpp-client._tcp.chat.example.org; DNSSEC validation is off.
            List<SRVRecord> srvRecords = dnsResolver.lookupSRVRecords(serviceType + serviceAddress,
                    failedLookups, ConnectionConfiguration.DnssecMode.disabled);
            // A null or empty result ends the route with NotFoundException through the wrapper.
            if (srvRecords == null || srvRecords.isEmpty()) {
                SRVWorking = false;
                if (resolveSRVResponse != null) {
                    resolveSRVResponse.onError(new Resources.NotFoundException("No srv records where found"));
                }
                return;
            }

            SRVWorking = false;
            Log.d(TAG, "[resolveSRV] srvRecords size: " + srvRecords.size());
            // Each record is cached and passed on separately, so onResponse can run several times
            // per lookup; records sharing a domain share one cache key and the later overwrites,
            // and records with an empty domain are passed on but not cached.
            for (SRVRecord record : srvRecords) {
                ServiceInfo serviceInfo = new ServiceInfo(record);
                try {
                    domainCache.add(ResolveType.SRV.name(), serviceType, serviceInfo);
                } catch (JSONException e) {
                    Log.w(TAG, "[resolveSRV - onServiceFound] failed to add to cache with exception: " + e);
                }
                if (resolveSRVResponse != null)
                    resolveSRVResponse.onResponse(serviceInfo, false, ResolveType.SRV);
            }
        });
    }
}
