/*
 * Finds a server advertised over mDNS on the local Wi-Fi network, using a JmDNS instance bound to
 * the device's IPv4 address. The constructor reads that address, acquires a multicast lock and
 * creates JmDNS. Callers set the service type and server address before calling discoverServices,
 * which registers this object as a listener. Events then flow from serviceAdded, which requests
 * resolution, to serviceResolved, which filters the results and hands a ServiceInfo to the stored
 * DiscoveryResult. stopDiscovery schedules the teardown of the callback, JmDNS and the lock on the
 * executor, and discoverServices rebuilds whatever the teardown removed.
 */
package com.pelvalin.network;

import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvalin.logger.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * This helper class provides functions to discover local servers in the local wifi network.
 */
class NsdHelper implements ServiceListener {
    private static final String TAG = NsdHelper.class.getName();
    /**
     * Time delay (in seconds) before stopping jmDNS service.
     */
    private static final short DELAY_STOP_JMDNS = 30;

    /**
     * Device IPv4 address packed into an int, read once from the Wi-Fi connection info; a value of
     * zero makes the constructor throw, and initializeJMDNS unpacks it to bind JmDNS.
     */
    private int ipAddress;

    /**
     * onServiceFound receives a resolved service whose domain has been replaced by the server
     * address; onError receives failures raised inside discoverServices.
     */
    interface DiscoveryResult {
        void onServiceFound(ServiceInfo serviceInfo);
        void onError(Exception exception);
    }

    /**
     * Type without the ".local." suffix, for example "_x._tcp"; discoverServices appends the
     * suffix and serviceResolved strips it before comparing.
     */
    private String serviceType; // Service type
    /**
     * Only the first dot-separated label is used, both as the queried name and to filter resolved
     * services.
     */
    private String serverAddress; // Server address
    @Nullable
    private WifiManager.MulticastLock multicastLock; // Multicast lock.
    private WifiManager wifiManager; // Wifi manager.
    /**
     * Volatile because serviceResolved reads it without taking the instance lock, while
     * discoverServices and the teardown task write it under that lock.
     */
    @Nullable
    private volatile DiscoveryResult discoveryResult;
    @Nullable
    private JmDNS jmdns;
    /**
     * Used only to run the delayed teardown from stopDiscovery; initializeNsd replaces it with a
     * fresh pool.
     */
    private ScheduledExecutorService networkExecutor = Executors.newScheduledThreadPool(5);

    @Override
    public void serviceAdded(ServiceEvent serviceEvent) {
        // Discovery yields only a name, so resolution is requested with a 300 ms timeout; the
        // resolved data arrives later through serviceResolved.
        serviceEvent.getDNS().requestServiceInfo(serviceEvent.getType(),
                serviceEvent.getName(), 300L);
    }

    @Override
    public void serviceRemoved(ServiceEvent serviceEvent) {
        // Removals are only logged, and a service already reported through onServiceFound is not
        // withdrawn.
        Log.d(TAG, "[serviceRemoved] ServiceEvent: " + serviceEvent);
    }

    @Override
    public void serviceResolved(ServiceEvent serviceEvent) {
        Log.d(TAG, "[serviceResolved]: " + serviceEvent);
        // For example "_x._tcp.local." becomes "_x._tcp", which must equal the value given to
        // setServiceType.
        String eventType = serviceEvent.getType().replace(".local.", "");
        if (!eventType.equals(serviceType)) {
            return;
        }

        ServiceInfo serviceInfo = new ServiceInfo(serviceEvent.getInfo());
        // The host is the first IPv4 address of the service, so a service without one is dropped
        // here.
        if (serviceInfo.getHost() == null) {
            return;
        }
        String[] splittedEventInfo = serviceEvent.getInfo().getName().split("\\.");
        String[] splittedAddress = serverAddress.split("\\.");
        // Only first labels are matched: a resolved name "myserver" is accepted for the server
        // address "myserver.lan".
        if (!splittedEventInfo[0].equals(splittedAddress[0])) {
            Log.d(TAG, "[serviceResolved] Mismatching service info found");
            return;
        }

        Log.d(TAG, "[serviceResolved] Correct service info found.");
        // The caller gets back the address it configured instead of the domain reported by JmDNS.
        serviceInfo.setDomain(serverAddress);
        // The field is copied to a local first, because the teardown task may set it to null
        // between the check and the call.
        DiscoveryResult result = discoveryResult;
        if (result != null) {
            result.onServiceFound(serviceInfo);
        }
    }

    /**
     * The lock is acquired before JmDNS is created so that multicast traffic can reach it;
     * IOException comes from JmDNS creation.
     */
    NsdHelper(@NonNull WifiManager wifiManager) throws IllegalArgumentException, IOException {
        Log.d(TAG, "[NsdHelper]");
        if (wifiManager == null) {
            throw new IllegalArgumentException("Wifi manager cannot be null");
        }
        this.wifiManager = wifiManager;
        ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        Log.d(TAG, "[NsdHelper] device ip address (int format): " + ipAddress);
        if (ipAddress == 0) {
            throw new IllegalArgumentException("[NsdHelper] Invalid local ip address!");
        }
        initMulticast();
        initializeJMDNS();
    }

    public int getIpAddress() {
        return ipAddress;
    }

    /**
     * Discover services.
     * @param discoveryResult - Discovery's result callback.
     */
    synchronized void discoverServices(DiscoveryResult discoveryResult) {
        // For example "myserver.lan" yields "myserver"; serverAddress must already be set.
        String serviceName = serverAddress.split("\\.")[0];
        Log.d(TAG, "[discoverServices] Service name: " + serviceName);

        // The callback is stored before the listener is registered, so resolved events triggered
        // by the registration can reach it.
        this.discoveryResult = discoveryResult;
        // A finished teardown leaves JmDNS null, and possibly the lock as well; both are rebuilt
        // here, and the lock is rebuilt only if it was released.
        if (jmdns == null) {
            Log.e(TAG, "[discoverServices] JmDNS is null");
            if (multicastLock == null) {
                initMulticast();
            }
            try {
                initializeJMDNS();
            } catch (Exception e) {
                // The original exception is replaced, so the caller only learns that JmDNS could
                // not be created.
                discoveryResult.onError(new IllegalArgumentException("JmDNS is null"));
                return;
            }
        }
        try {
            jmdns.addServiceListener(serviceType + ".local.", this);
            // The return value is ignored, so results only come back through the listener
            // callbacks.
            jmdns.getServiceInfo(serviceName + ".local.", serviceName, false);
        } catch (Exception e) {
            Log.e(TAG, "[discoverServices] exception: " + e);
            discoveryResult.onError(e);
        }
        Log.d(TAG, "[discoverServices] Starting discovery...");
    }

    /**
     * Shuts down the remaining network executors and creates a new one.
     */
    void initializeNsd() {
        // shutdownNow also cancels a teardown that stopDiscovery has scheduled but not yet run;
        // the logged list holds the tasks that never started.
        Log.d(TAG, "[initializeNsd] shutdown remaining network executors: " + networkExecutor.shutdownNow());
        try {
            networkExecutor.awaitTermination(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Log.e(TAG, "[stop] awaitTermination: " + ex);
        }
        networkExecutor = Executors.newScheduledThreadPool(5);
    }

    void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    void setServiceType(@NonNull String serviceType) {
        this.serviceType = serviceType;
    }

    void stopDiscovery() {
        stopDiscovery(false);
    }

    /**
     * Teardown runs under the same lock as discoverServices, so the two never interleave. A
     * discovery started during the 30 s delay is still torn down when the task runs, unless
     * initializeNsd cancels the task first.
     */
    void stopDiscovery(boolean immediately) {
        Log.d(TAG, "[stopDiscovery] immediately: " + immediately + " is shutdown: " + networkExecutor.isShutdown());
        if (networkExecutor.isShutdown()) {
            Log.w(TAG, "[stopDiscovery] The network executor is already down");
            return;
        }

        networkExecutor.schedule(() -> {
            synchronized (NsdHelper.this) {
            if (discoveryResult != null) {
                discoveryResult = null;
            }
            try {
                if (jmdns != null) {
                    Log.i(TAG, "[stopDiscovery] Releasing jmdns services...");
                    jmdns.unregisterAllServices();
                    jmdns.close();
                    jmdns = null;
                    Log.i(TAG, "[stopDiscovery] Released jmdns services");
                } else {
                    Log.w(TAG, "[stopDiscovery] The jmdns is null");
                }

                if (multicastLock != null) {
                    Log.i(TAG, "[stopDiscovery] Releasing Multicast Lock...");
                    // Turning reference counting off makes this single release free the lock
                    // however many times it was acquired.
                    multicastLock.setReferenceCounted(false);
                    multicastLock.release();
                    multicastLock = null;
                    Log.i(TAG, "[stopDiscovery] Released Multicast Lock");
                } else {
                    Log.w(TAG, "[stopDiscovery] The multicastLock is null");
                }

            } catch (Exception e) {
                Log.e(TAG, "[stopDiscovery] Exception " + e);
            } catch (Throwable throwable) {
                Log.e(TAG, "[stopDiscovery] Exception unable to finalize the object" + throwable);
            }
            }
        }, immediately ? 0: DELAY_STOP_JMDNS, TimeUnit.SECONDS);
    }

    private void initMulticast() {
        Log.d(TAG, "[initMulticast] Starting Multicast Lock...");
        // A new lock object is created on each call; it is made non-reference-counted so that one
        // release in stopDiscovery frees it.
        multicastLock = wifiManager.createMulticastLock(getClass().getName());
        if (multicastLock.isHeld()) {
            multicastLock.release();
        }
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
    }

    private void initializeJMDNS() throws IOException {
        Log.d(TAG, "[initializeJMDNS]");
        // The int is unpacked with its low byte first; for example 0x0101A8C0 becomes the bytes C0
        // A8 01 01, which is 192.168.1.1.
        byte[] ipByteArray = new byte[4];
        ipByteArray[0] = (byte) (ipAddress & 0xFF);
        ipByteArray[1] = (byte) ((ipAddress >> 8) & 0xFF);
        ipByteArray[2] = (byte) ((ipAddress >> 16) & 0xFF);
        ipByteArray[3] = (byte) ((ipAddress >> 24) & 0xFF);
        InetAddress inetAddress= InetAddress.getByAddress(ipByteArray);
        Log.d(TAG, "[NsdHelper] Create the Jmds object. Device address: " +
                inetAddress + ", device's hostname: " + inetAddress.getHostName());
        // The host name comes from a reverse lookup of the address and becomes the name of the
        // JmDNS instance.
        jmdns = JmDNS.create(inetAddress, inetAddress.getHostName());
    }
}
