/*
 * Builds and sends the app's HTTP requests to one configured server through an OkHttpClient, and
 * keeps track of the bearer token used for them. authenticate or setServerConfig stores
 * serverAddress and serverDomain, and getAbsoluteUrl joins these with the scheme to form each URL.
 * The client registers itself as an interceptor, so a call made through clientOK gets Host and
 * Authorization headers while serverDomain is set. Most request methods first go through
 * isValidAuthToken. It runs the request at once while the token is unexpired, or else asks
 * tokenProvider for a new token and runs the request afterwards. Each request is enqueued with a
 * callback that parses the reply and calls one of the receiver interfaces declared at the end.
 */
package com.pelvalin.integratech.rest;

import android.net.TrafficStats;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvalin.integratech.account.AuthenticationResultReceiver;
import com.pelvalin.integratech.data.NotificationData;
import com.pelvalin.integratech.data.VirtualDeviceDefinition;
import com.pelvalin.integratech.data.VirtualDeviceInstance;
import com.pelvalin.integratech.data.VirtualDeviceInstanceData;
import com.pelvalin.logger.Log;
import com.pelvalin.network.Protocol;
import com.pelvalin.network.ResolveType;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTClient implements Interceptor {

    /**
     * These codes reach RestErrorInterface.onError in the same parameter as HTTP status codes. The
     * negative values cannot be mistaken for a real status. TIMEOUT_EXCEPTION is 0, which
     * handleExpiredStateIfNeeded also counts as a token-invalidating code.
     */
    public static final short CERTIFICATE_DID_NOT_MATCH = -107;
    public static final short INVALID_PARAMETER = -108;
    public static final short EXCEPTION_SSL_HANDSHAKE = -106;
    public static final short JSON_EXCEPTION = -100;
    public static final short UNKNOWN_HOST_EXCEPTION = -105;
    public static final short TIMEOUT_EXCEPTION = 0;
    public static final short INVALID_TOKEN_PROVIDER = -113;

    static final String TAG = RESTClient.class.getName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final short UNKNOWN_EXCEPTION = -109;
    private static final String KEY_REST_HEADER_AUTH = "Authorization";
    private static final String KEY_SHARED_PREFERENCES_REST = "persistence.rest.jwt.key";
    private static final String KEY_SHARED_PREFERENCES_REST_SERVER = "persistence.rest.server";
    private static final String KEY_SHARED_PREFERENCES_REST_TOKEN_EXPIRATION_TIME = "persistence.rest.jwt.token.expiration";
    private static final String KEY_SHARED_PREFERENCES_REST_TOKEN = "persistence.rest.jwt.token";
    private static final String KEY_REST_HEADER_AUTH_PRE_VALUE = "Bearer ";
    private static final byte DEFAULT_MAX_RETRIES = 2;
    /**
     * intercept sets this value with TrafficStats.setThreadStatsTag, so Android's network
     * statistics count this client's socket traffic under one tag.
     */
    private static final int NETWORK_TAG = 242;
    private static final short NO_RESPONSE_EXCEPTION = -101;
    /**
     * getInstance creates this shared instance on first use; getNewInstance never stores into it.
     */
    private static RESTClient self;

    /**
     * This holds the host name, or the domain when no host was given, plus an optional :port. It
     * is null until setServerConfig runs and null again after invalidate.
     */
    @Nullable
    private String serverAddress;
    /**
     * intercept sends this as the Host header. While it is null, the interceptor adds no headers
     * at all.
     */
    @Nullable
    private String serverDomain;
    /**
     * The lower-cased name of this value, followed by "://", starts every URL built by
     * getAbsoluteUrl.
     */
    private Protocol baseScheme = Protocol.HTTPS;
    /**
     * This is the source of new tokens and is told when a token is dropped. If it is null and no
     * token is held, isValidAuthToken reports error 403. If it is null and the token has expired,
     * it reports INVALID_TOKEN_PROVIDER.
     */
    @Nullable
    private AuthenticationTokenProvider tokenProvider;
    /**
     * Only authenticate sets this, from expires_in. Tokens obtained through the provider leave it
     * unchanged.
     */
    @Nullable
    private Date expirationDate;
    /**
     * This is the bearer token sent by intercept. invalidate clears it, and so does
     * handleExpiredStateIfNeeded for its listed status codes.
     */
    @Nullable
    private String authToken;

    /**
     * setCustomSocketFactory replaces this client; clearCalls cancels only calls on the client
     * held at that moment.
     */
    private OkHttpClient clientOK;

    // no parameter is given since the server parameters
    // are only provided upon user authentication
    public RESTClient() {
        // The client registers itself as an application interceptor, so intercept runs for each
        // call made through clientOK.
        this.clientOK = new OkHttpClient.Builder()
                .addInterceptor(this)
                .build();
    }

    /**
     * @return a {@link RESTClient} handler or creates a new one
     */
    public static synchronized RESTClient getInstance() {
        // Because the method is synchronized, the null check and the creation happen as one step,
        // and concurrent first callers share a single instance.
        if (self == null) {
            self = new RESTClient();
        }

        return self;
    }

    /**
     * @return a newly created {@link RESTClient} handler
     */
    public static synchronized RESTClient getNewInstance() {
        // The new instance is not stored in self, so it keeps its own server settings and token.
        return new RESTClient();
    }

    /**
     * Error codes returned by the {@link RESTClient}
     *
     * @param e the exception which was thrown
     */
    static int getCodeFromException(Exception e) {
        // SocketTimeoutException, SSLHandshakeException and SSLException are subclasses of
        // IOException, so they must be tested before it. Any other IOException maps to
        // UNKNOWN_HOST_EXCEPTION.
        if (e instanceof SocketTimeoutException) {
            return TIMEOUT_EXCEPTION;
        } else if (e instanceof SSLHandshakeException) {
            return EXCEPTION_SSL_HANDSHAKE;
        } else if (e instanceof SSLException) {
            return CERTIFICATE_DID_NOT_MATCH;
        } else if (e instanceof IOException) {
            return UNKNOWN_HOST_EXCEPTION;
        } else {
            return UNKNOWN_EXCEPTION;
        }
    }

    /**
     * The request is built inside the lambda, so it runs only once isValidAuthToken has found or
     * fetched a token, and it reads serverAddress at that moment.
     */
    public void addVirtualDeviceInstance(VirtualDeviceInstanceData vd, AddVirtualDeviceInstanceReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            String name = vd.getName();
            String jid = vd.getJid();
            int defId = vd.getDefinitionId();
            // The JSON is written by hand. JSONObject.quote escapes name and jid, while
            // definition_id is put inside quotes. A definition id of 7 is therefore sent as the
            // string "definition_id":"7".
            RequestBody body = RequestBody.create(JSON, "{\"name\":" + JSONObject.quote(name) + ", \"jid\" : " + JSONObject.quote(jid) + " , \"definition_id\":\"" + defId + "\" } ");
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/devices/virtinstances/"))
                    .post(body)
                    .build();

            clientOK.newCall(request).enqueue(new AddVirtualDeviceInstanceCallback(this, receiver, vd));
        });
    }

    /**
     * Authenticates against the server and notifies the receiver about the result.
     */
    public void authenticate(@NonNull Protocol protocol,
                             @NonNull String serverDomain,
                             @Nullable Integer port,
                             @Nullable String hostname,
                             @NonNull String username,
                             @NonNull String password,
                             @NonNull AuthenticationResultReceiver receiver,
                             @NonNull ResolveType resolveType) {
        Log.d(TAG, "[authenticate] port: " + port);
        Log.d(TAG, "[authenticate] domain: " + serverDomain);
        Log.d(TAG, "[authenticate] host: " + hostname);
        Log.d(TAG, "[authenticate] protocol: " + protocol);
        Log.d(TAG, "[authenticate] resolveType: " + resolveType);

        // The server settings are stored before the URL is built, so this request and all later
        // ones use the new host, port, scheme and Host header.
        setServerConfig(hostname, serverDomain, port, protocol);
        JSONObject authentication = new JSONObject();

        try {
            authentication.put("username", username);
            authentication.put("password", password);
            authentication.put("grant_type", "password");
        } catch (Exception e) {
            receiver.onError(JSON_EXCEPTION, resolveType.name());
        }

        RequestBody body = RequestBody.create(JSON, authentication.toString());
        Request request = new Request.Builder()
                .url(getAbsoluteUrl(this.serverAddress, "api/jwt/"))
                .post(body)
                .build();

        // Errors are reported with resolveType.name() as the message, so the receiver can tell
        // which ResolveType value the failed attempt used.
        clientOK.newCall(request).enqueue(new Callback() {
            public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
                Log.e(TAG, "[authenticate - onFailure] resolveType: " + resolveType + ", exception: " + e);
                if (receiver == null) return;
                receiver.onError(getCodeFromException(e), resolveType.name());
            }

            public void onResponse(@NonNull final Call call, @NonNull final Response response) {
                if (!response.isSuccessful() || !handleExpiredStateIfNeeded(response.code())) {
                    receiver.onError(response.code(), resolveType.name());
                    response.close();
                    return;
                }

                if (receiver == null) return;

                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        receiver.onError(JSON_EXCEPTION, resolveType.name());
                        return;
                    }

                    JSONObject obj = new JSONObject(responseBody.string());
                    // The token is stored on the client before the receiver is told, so requests
                    // the receiver starts from onSuccess already carry it.
                    authToken = obj.getString("access_token");
                    Long expirationTime = obj.getLong("expires_in");
                    // The expiry is now plus expires_in seconds. For example, expires_in 3600
                    // received at 12:00:00 gives 13:00:00, and isValidAuthToken compares against
                    // that before each guarded request.
                    expirationDate = new Date(new Date().getTime() + TimeUnit.SECONDS.toMillis(expirationTime));

                    // A missing port is reported to the receiver as -1.
                    receiver.onSuccess(
                            response.code(),
                            hostname,
                            (port == null ? -1 : port),
                            protocol,
                            authToken,
                            expirationTime,
                            resolveType
                    );
                } catch (Exception e) {
                    Log.w(TAG, "[authenticate - onResponse] resolveType: " + resolveType + ", Exception: " + e);
                    receiver.onError(JSON_EXCEPTION, resolveType.name());
                }

                // This close follows the try block, so it runs both after onSuccess and after a
                // parse error.
                response.close();
            }
        });
    }

    /**
     * Cancel all the requests.
     */
    public void clearCalls() {
        // Cancels every queued and running call of the current OkHttpClient; a cancelled call ends
        // in failure with an IOException.
        if (clientOK == null) return;
        clientOK.dispatcher().cancelAll();
    }

    /**
     * Unlike most request methods, this one does not go through isValidAuthToken. It sends the
     * request with whatever token is current at that moment.
     */
    public void createDeviceNotificationInstance(@NonNull String user_jid,
                                                 @NonNull String token,
                                                 @NonNull Collection<NotificationData.NotificationChannel> notificationChannels,
                                                 int device_id,
                                                 @NonNull String device_feature,
                                                 @NonNull final DeviceNotificationReceiver receiver) {
        RequestBody body;
        try {
            // Each channel is sent by its enum constant name. The body has the form {"jid":...,
            // "name": token, "transports":[...], "device_feature":{"device_id":...,
            // "feature":...}}.
            JSONArray transports = new JSONArray();
            for (NotificationData.NotificationChannel channel : notificationChannels) {
                transports.put(channel.name());
            }

            JSONObject deviceFeature = new JSONObject();
            deviceFeature.put("device_id", device_id);
            deviceFeature.put("feature", device_feature);

            JSONObject params = new JSONObject();
            params.put("jid", user_jid)
                    .put("name", token)
                    .put("transports", transports)
                    .put("device_feature", deviceFeature);

            body = RequestBody.create(JSON, params.toString());
        } catch (Exception e) {
            receiver.onError(JSON_EXCEPTION, e.getMessage());
            return;
        }

        Request request = new Request.Builder()
                .url(getAbsoluteUrl(this.serverAddress, "rest/device_notifications/instances"))
                .post(body)
                .build();

        clientOK.newCall(request).enqueue(new Callback() {
            public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
                receiver.onError(getCodeFromException(e), e.getMessage());
            }

            public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
                if (!response.isSuccessful() || !handleExpiredStateIfNeeded(response.code())) {
                    Response networkResponse = response.networkResponse();
                    receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
                    response.close();
                    return;
                }

                try {
                    final ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        receiver.onError(JSON_EXCEPTION, "Response body is null!");
                        return;
                    }

                    final JSONObject obj = new JSONObject(responseBody.string());
                    // The server's token and id for the new instance are passed on. If either key
                    // is missing, the error is reported as JSON_EXCEPTION.
                    receiver.onDeviceNotificationAdded(obj.getString("token"), obj.getInt("id"));
                } catch (JSONException e) {
                    receiver.onError(JSON_EXCEPTION, e.getMessage());
                }

                response.close();
            }
        });
    }

    public void createExtractTask(final ExtractorTask extractorTask, MediaExtractorResultReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            RequestBody body;
            try {
                // Any exception thrown by extractorTask.toJson is reported as JSON_EXCEPTION, and
                // no request is sent.
                body = RequestBody.create(JSON, extractorTask.toJson());
            } catch (Exception e) {
                receiver.onError(JSON_EXCEPTION, e.getMessage());
                return;
            }

            final Request request = new Request.Builder()
                    .url(getAbsoluteUrl(this.serverAddress, "rest/extractor/"))
                    .post(body)
                    .build();

            clientOK.newCall(request).enqueue(new ExtractorTaskCreateCallback(this, receiver));
        });
    }

    /**
     * An id of zero or below is rejected with INVALID_PARAMETER before any network call. Like
     * createDeviceNotificationInstance, this method skips the token check.
     */
    public void deleteDeviceNotificationInstance(int id, @NonNull final DeviceNotificationDeleteReceiver receiver) {
        if (id <= 0) {
            receiver.onError(INVALID_PARAMETER, null);
            return;
        }

        Request request = new Request.Builder()
                .url(getAbsoluteUrl(this.serverAddress, "rest/device_notifications/instances/" + id))
                .delete()
                .build();

        clientOK.newCall(request).enqueue(new Callback() {
            public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
                receiver.onError(getCodeFromException(e), e.getMessage());
            }

            public void onResponse(@NonNull final Call call, @NonNull final Response response) {
                if (!response.isSuccessful() || !handleExpiredStateIfNeeded(response.code())) {
                    Response networkResponse = response.networkResponse();
                    receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
                    response.close();
                    return;
                }

                // The receiver's onSuccess comes from RestSuccessInterface and carries no data.
                receiver.onSuccess();
                response.close();
            }
        });
    }

    /**
     * The path ends with a slash, so id 5 gives rest/extractor/5/.
     */
    public void deleteExtractedTask(int id, MediaExtractorDeleteResultReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(this.serverAddress, "rest/extractor/" + id + "/"))
                    .delete()
                    .build();

            clientOK.newCall(request).enqueue(new ExtractorTaskDeleteCallback(this, receiver));
        });
    }

    /**
     * The path carries no rest/ prefix; ActiveModulesCallback parses the reply.
     */
    public void getActiveModules(ActiveModulesReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(this.serverAddress, "active-modules"))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new ActiveModulesCallback(this, receiver));
        });
    }

    @Nullable
    public String getAuthToken() {
        return authToken;
    }

    public String getBaseScheme() {
        return baseScheme.name().toLowerCase(Locale.getDefault()) + "://";
    }

    public void getBundleDetails(final short bundleId, BundleDetailsReceiver receiver) {
        isValidAuthToken(receiver, () -> {

            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(this.serverAddress, "rest/devices/bundles/" + bundleId + "/"))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new BundleDetailsCallback(this, receiver));
        });
    }

    public OkHttpClient getClientOK() {
        return clientOK;
    }

    /**
     * An anonymous RestSuccessInterface is used here instead of a lambda, so serverAddress and
     * clientOK are read as fields of the outer instance when the token check passes.
     */
    public void getDelegatedNodes(DelegationNodeReceiver receiver) {
        isValidAuthToken(receiver, new RestSuccessInterface() {
            @Override
            public void onSuccess() {
                Request request = new Request.Builder()
                        .url(getAbsoluteUrl(serverAddress, "static/delegation/config.json"))
                        .get()
                        .build();

                clientOK.newCall(request).enqueue(new Callback() {

                    public void onFailed(@NonNull Call call, @NonNull IOException e) {
                        receiver.onError(getCodeFromException(e), e.getMessage());
                    }

                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (!response.isSuccessful() || !handleExpiredStateIfNeeded(response.code())) {
                            Response networkResponse = response.networkResponse();
                            receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
                            response.close();
                            return;
                        }

                        try {
                            JSONObject obj = new JSONObject(response.body().string());
                            response.close();
                            // The parsed configuration object is handed to the receiver unchanged.
                            receiver.onDelegatedNodes(obj);
                        } catch (JSONException e) {
                            receiver.onError(JSON_EXCEPTION, e.getMessage());
                        }
                    }
                });
            }
        });

    }

    /**
     * Both public overloads forward to the private seven-argument getDeviceList, with no order and
     * no permission filter; the first one also passes no filter.
     */
    public void getDeviceList(final Integer limitResults, final Integer offset, boolean onlyName, DeviceListReceiver receiver) {
        getDeviceList(limitResults, null, null, offset, null, onlyName, receiver);
    }

    public void getDeviceList(final Integer limitResults, final String filter, final Integer offset, boolean onlyName, DeviceListReceiver receiver) {
        getDeviceList(limitResults, filter, null, offset, null, onlyName, receiver);
    }

    /**
     * onStarted is called on the caller's thread before the request is built. No token check comes
     * first.
     */
    public void getDeviceNotificationInstance(@NonNull DeviceNotificationInstancesReceiver receiver) {
        receiver.onStarted();

        Request request = new Request.Builder()
                .url(getAbsoluteUrl(this.serverAddress, "rest/device_notifications/instances"))
                .get()
                .build();

        clientOK.newCall(request).enqueue(new Callback() {
            public void onFailed(@NonNull final Call call, @NonNull final IOException e) {
                Log.e(TAG, "[getDeviceNotificationInstance] onFailure: " + call + " error: " + e);
                receiver.onError(getCodeFromException(e), e.getMessage());
            }

            public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
                if (!response.isSuccessful() || !handleExpiredStateIfNeeded(response.code())) {
                    Response networkResponse = response.networkResponse();
                    receiver.onError(response.code(), networkResponse == null ? null : networkResponse.message());
                    response.close();
                    return;
                }

                try {
                    final ResponseBody body = response.body();
                    if (body == null) {
                        // A missing body is reported as 204 with no message.
                        receiver.onError(204, null);
                        return;
                    }

                    final JSONObject obj = new JSONObject(body.string());
                    response.close();

                    final JSONArray itemsArray = obj.getJSONArray("items");
                    // An empty items array is also reported through onError with 204, not through
                    // onReceived with an empty collection.
                    if (itemsArray == null || itemsArray.length() == 0) {
                        receiver.onError(204, null);
                        return;
                    }

                    final Collection<NotificationData> notifications = new ArrayList<>();
                    for (int i = 0; i < itemsArray.length(); i++) {
                        notifications.add(new NotificationData(itemsArray.getJSONObject(i)));
                    }

                    receiver.onReceived(notifications);
                } catch (JSONException e) {
                    receiver.onError(JSON_EXCEPTION, e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the query without getPaginationParameters, so there is no "&" right after "?", and
     * the JIDs are appended without encoding.
     */
    public void getDevicesByJid(List<String> deviceJids, int limitResults, DeviceReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            // For example, JIDs a and b with a limit of 10 give
            // rest/devices/?only_name&count=10&jid=a&jid=b.
            StringBuilder url = new StringBuilder("rest/devices/" + "?only_name&count=" + limitResults);
            for (String jid : deviceJids) {
                url.append("&jid=");
                url.append(jid);
            }
            final Request request = new Request.Builder()
                    .url(getAbsoluteUrl(this.serverAddress, url.toString()))
                    .get()
                    .build();

            // The JID list goes to the callback because the number of JIDs decides which body
            // shape it expects.
            clientOK.newCall(request).enqueue(new DeviceByJidCallback(this, receiver, deviceJids));
        });
    }

    public void getDomains(DomainReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            final Request request = new Request.Builder()
                    .url(getAbsoluteUrl(this.serverAddress, "rest/import/domain"))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new DomainCallback(this, receiver));
        });
    }

    /**
     * Unlike the delete path in deleteExtractedTask, this path has no trailing slash.
     */
    public void getExtractedTask(Integer id, MediaExtractorResultReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/extractor/" + id))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new ExtractorTaskDetailsCallback(this, receiver));
        });
    }

    /**
     * Only count and offset go into the query, and either one is left out when null.
     */
    public void getExtractedTasks(Integer limitResults, Integer offset, MediaExtractorListResultReceiver receiver)
            throws IllegalStateException {
        isValidAuthToken(receiver, () -> {

            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, getPaginationParameters("rest/extractor/", null, limitResults, null, offset, null, null)))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new ExtractorTaskListCallback(this, receiver));
        });
    }

    @Nullable
    public String getServerAddress() {
        return serverAddress;
    }

    @Nullable
    public String getServerDomain() {
        return serverDomain;
    }

    /**
     * The request body names the user by the part of the JID before the first @. The full JID goes
     * to UserDetailsCallback.
     */
    public void getUserDetails(String userJid, UserListReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            // For example, "name@host" sends "name". A JID without @ is sent whole, because split
            // then returns the entire string.
            String userName = userJid.split("@")[0];
            RequestBody body = RequestBody.create(JSON, "{\"method\":\"getDetails\", \"users\" : [" + JSONObject.quote(userName) + " ] } ");
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "users/"))
                    .post(body)
                    .build();

            clientOK.newCall(request).enqueue(new UserDetailsCallback(this, receiver, userJid));
        });
    }

    public void getViewDetails(int viewId, final ViewDetailsReceiver receiver) {
        Log.d(TAG, "getViewDetails id: " + viewId);
        isValidAuthToken(receiver, () -> {

            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/devices/views/" + viewId + "/"))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new ViewDetailsCallback(this, receiver));
        });
    }

    public void getViewList(Integer limitResults, final String filter, final OrderingType order, Integer offset, ViewListReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, getPaginationParameters("rest/devices/views/", filter, limitResults, order, offset, null, null)))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new ViewListCallback(this, receiver));
        });
    }

    public void getVirtualDeviceDefinitions(VirtualDeviceDefinitionReceiver receiver) {
        isValidAuthToken(receiver, () -> {

            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/devices/virtdefinitions/"))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new VirtualDeviceDefinitionCallback(this, receiver));
        });
    }

    /**
     * This requests the same path as getVirtualDeviceDefinitions but parses the reply with
     * DeviceNotificationDefinitionCallback.
     */
    public void getDeviceNotificationDefinitions(VirtualDeviceDefinitionReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/devices/virtdefinitions/"))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new DeviceNotificationDefinitionCallback(this, receiver));
        });
    }

    public void getVirtualDevicesInstances(VirtualDeviceInstanceReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/devices/virtinstances/"))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new VirtualDeviceInstanceCallback(this, receiver));
        });
    }

    public void getXMPPConfiguration(XMPPConfigurationReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "api/xmpp_configuration/"))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new XMPPConfigurationCallback(this, receiver));
        });
    }

    /**
     * Request objects cannot be changed, so intercept copies the request with newBuilder, sets
     * headers on the copy and sends the copy down the chain.
     */
    @Override
    public Response intercept(@NonNull final Chain chain) throws IOException {
        final Request.Builder builder = chain.request().newBuilder();
        // The tag is set on the thread that runs the call, so TrafficStats counts this socket
        // traffic under NETWORK_TAG.
        TrafficStats.setThreadStatsTag(NETWORK_TAG);

        // The Host header carries serverDomain even when serverAddress holds a different host
        // name. The Authorization value is "Bearer " followed by authToken.
        if (serverDomain != null) {
            builder.header("Host", serverDomain)
                    .header(KEY_REST_HEADER_AUTH, KEY_REST_HEADER_AUTH_PRE_VALUE + authToken)
                    .build();

            return chain.proceed(builder.build());
        }

        return chain.proceed(builder.build());
    }

    /**
     * Clears the configuration and the authentication
     */
    public void invalidate() {
        // The provider is told about the current token before both are dropped. expirationDate and
        // baseScheme are kept.
        Log.d(TAG, "[invalidate] Destroying the rest client objects");
        serverAddress = null;
        serverDomain = null;

        // Setting tokenProvider to null means later guarded requests fail in isValidAuthToken
        // until setTokenProvider is called again.
        if (tokenProvider != null) {
            tokenProvider.onInvalidateToken(authToken);
            tokenProvider = null;
        }

        authToken = null;
    }

    /**
     * The trailing slash is added after getAbsoluteUrl, so id 3 gives
     * .../rest/devices/virtinstances/3/.
     */
    public void removeVirtualDeviceInstance(VirtualDeviceInstanceData virtualDevice, RemoveVirtualDeviceInstanceReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            final Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/devices/virtinstances/" + virtualDevice.getId()) + "/")
                    .delete()
                    .build();

            clientOK.newCall(request).enqueue(new RemoveVirtualDeviceInstanceCallback(this, receiver));
        });
    }

    public void setBundleAutoStartState(boolean autoStartState, int bundleId, BundleModificationAutoSaveReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            // The boolean is written straight into the JSON, giving {"autostart":true} or
            // {"autostart":false}.
            RequestBody body = RequestBody.create(JSON, "{\"autostart\":" + autoStartState + "}");
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/devices/bundles/" + bundleId + "/autostart/"))
                    .post(body)
                    .build();

            clientOK.newCall(request).enqueue(new BundleAutoSaveCallback(this, receiver));
        });
    }

    /**
     * Builds a new SSL valid http client with given keys and trust provider.
     *
     * @param sslSocketFactory the {@link SSLSocketFactory} which will hold the SSL certificates
     * @param x509TrustManager the trust manager which should be used
     * @param hostnameVerifier the hostname verifier which should be used
     */
    public void setCustomSocketFactory(@NonNull final SSLSocketFactory sslSocketFactory,
                                       @NonNull final X509TrustManager x509TrustManager,
                                       @NonNull final HostnameVerifier hostnameVerifier) throws IllegalArgumentException {
        Log.d(TAG, "[setCustomSocketFactory]");

        // These checks still matter at run time, because @NonNull is only an annotation and does
        // not stop a null argument.
        if (sslSocketFactory == null) {
            throw new IllegalArgumentException("The SSLSocketFactory can not be null!");
        }

        if (x509TrustManager == null) {
            throw new IllegalArgumentException("The X509TrustManager can not be null!");
        }

        if (hostnameVerifier == null) {
            throw new IllegalArgumentException("The HostnameVerifier can not be null!");
        }

        // A new client replaces the old one, with the same interceptor plus the given SSL factory,
        // trust manager and hostname verifier.
        this.clientOK = new OkHttpClient.Builder()
                .addInterceptor(this)
                .sslSocketFactory(sslSocketFactory, x509TrustManager)
                .hostnameVerifier(hostnameVerifier)
                .build();
    }

    public void setDefaultView(int viewId, ViewModifyResultReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            // A view is made the default by a POST to that view's own URL.
            RequestBody body = RequestBody.create(JSON, "{\"default\":true}");

            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, "rest/devices/views/" + viewId + "/"))
                    .post(body)
                    .build();

            clientOK.newCall(request).enqueue(new ViewModifyCallback(this, receiver));
        });
    }

    public void setServerConfig(@Nullable String hostName,
                                @NonNull String serverDomain,
                                @Nullable Integer port,
                                @NonNull Protocol baseScheme) {
        // A null protocol falls back to HTTPS and forces port 443, replacing any port that was
        // passed in.
        if (baseScheme != null) {
            this.baseScheme = baseScheme;
        } else {
            port = 443;
            this.baseScheme = Protocol.HTTPS;
        }

        // when the host is not empty then we use it
        this.serverAddress = TextUtils.isEmpty(hostName) ? serverDomain : hostName;

        // A port is added only when it is above zero. Host "h" with port 8080 gives "h:8080",
        // while a null or 0 port leaves "h".
        this.serverAddress += port != null && port > 0 ? ":" + port : "";
        this.serverDomain = serverDomain;
    }

    /**
     * Configures token provider for authentication requests.
     *
     * @param tokenProvider the {@link AuthenticationTokenProvider} which will provide the access token
     */
    public void setTokenProvider(@NonNull AuthenticationTokenProvider tokenProvider) throws IllegalArgumentException {
        // The null check runs at run time because @NonNull does not prevent a null argument.
        if (tokenProvider == null) {
            throw new IllegalArgumentException("The token provider cannot be null!");
        }

        this.tokenProvider = tokenProvider;
    }

    private String getAbsoluteUrl(@NonNull String serverAddress, @NonNull String path) {
        return getBaseScheme() + serverAddress + "/" + path;
    }

    private void getBundleList(Integer limitResults, final String filter, Integer offset, BundleListReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, getPaginationParameters("rest/devices/bundles/", filter, limitResults, null, offset, null, null)))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new BundleListCallback(this, receiver));
        });
    }

    /**
     * onlyName is boxed to Boolean for getPaginationParameters, so false adds nothing to the
     * query.
     */
    private void getDeviceList(Integer limitResults,
                               final String filter,
                               final OrderingType order,
                               Integer offset,
                               final Boolean filterPermissions,
                               boolean onlyName,
                               DeviceListReceiver receiver) {
        isValidAuthToken(receiver, () -> {
            Request request = new Request.Builder()
                    .url(getAbsoluteUrl(serverAddress, getPaginationParameters("rest/devices/", filter, limitResults, order, offset, filterPermissions, onlyName)))
                    .get()
                    .build();

            clientOK.newCall(request).enqueue(new DeviceListCallback(this, receiver));
        });
    }

    private String getPaginationParameters(String apiUrl, String filter, Integer limitResults, OrderingType order,
                                           Integer offset, Boolean filterPermissions, Boolean onlyName) {
        // The query always starts with "?" and every parameter is prefixed with "&", as in
        // "rest/devices/?&only_name&q=lamp&count=20&offset=40". The filter is encoded; other
        // values are appended as given.
        StringBuilder path = new StringBuilder(apiUrl);
        path.append("?");
        if (onlyName != null && onlyName) {
            path.append("&only_name");
        }
        if (filter != null) {
            path.append("&q=");
            // Uri.encode percent-escapes the filter, so "a b" becomes a%20b.
            path.append(Uri.encode(filter));
        }
        if (limitResults != null) {
            path.append("&count=");
            path.append(limitResults);
        }
        if (order != null) {
            path.append("&order=");
            // The order is appended by its enum name, so DESCENDING gives &order=DESCENDING.
            path.append(order);
        }
        if (offset != null) {
            path.append("&offset=");
            path.append(offset);
        }
        if (filterPermissions != null) {
            path.append("&permissions=");
            // The Boolean is appended as true or false.
            path.append(filterPermissions);
        }

        return path.toString();
    }

    /**
     * For the codes listed below, this drops the token and returns false, and the caller treats
     * the reply as an error. Any other code returns true and leaves the token alone.
     */
    final boolean handleExpiredStateIfNeeded(int statusCode) {
        Log.d(TAG, "[handleExpiredStateIfNeeded] Status code: " + statusCode + ", authToken isEmpty: " + TextUtils.isEmpty(authToken));

        // 401, 408, 0 (timeout) and 403 invalidate the current token
        if (statusCode == 401
                || statusCode == 408
                || statusCode == 0
                || statusCode == 403) {
            // The provider is notified only when a token was actually held, so repeated calls do
            // not report the same token twice.
            if (authToken != null) {
                if (tokenProvider != null) {
                    tokenProvider.onInvalidateToken(authToken);
                }
                authToken = null;
            }
            return false;
        }

        return true;
    }

    /**
     * This returns true whenever a token is held, whatever its expiry. With no token and no
     * provider it throws, and isValidAuthToken turns that into error 403.
     */
    private boolean hasAuthToken() throws IllegalArgumentException {
        if (authToken != null) return true;
        if (tokenProvider == null) throw new IllegalArgumentException("tokenProvider is null");

        return false;
    }

    /**
     * When a token exists and expirationDate is in the future, this runs
     * restSuccessInterface.onSuccess directly on the caller's thread. Otherwise it reports the old
     * token to the provider and asks for a new one. The request then runs from the provider's
     * onToken, on whatever thread the provider uses.
     */
    private void isValidAuthToken(final RestErrorInterface restErrorInterface, final RestSuccessInterface restSuccessInterface) {
        Log.d(TAG, "isValidAuthToken expiration date: " + expirationDate + " auth token " + (authToken != null));
        try {
            // For example, a token whose expirationDate is ten minutes ahead passes. A token whose
            // expirationDate has passed, or that has no expirationDate at all, goes to the
            // provider.
            if (hasAuthToken() && expirationDate != null && expirationDate.after(new Date())) {
                restSuccessInterface.onSuccess();
            } else {
                if (tokenProvider == null) {
                    restErrorInterface.onError(INVALID_TOKEN_PROVIDER, "Token provider is null!");
                    return;
                }
                // The old token, which may be null here, is passed to the provider before the new
                // request.
                tokenProvider.onInvalidateToken(authToken);
                tokenProvider.onRequestToken(new AuthenticationTokenProvider.Response() {
                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "[isValidAuthToken - onError] : " + e);
                        // A failed token request is reported to the receiver as 401.
                        restErrorInterface.onError(401, "Requesting auth token failed");
                    }

                    @Override
                    public void onToken(@Nullable String token) {
                        // A null token is reported with code 0, the same value as
                        // TIMEOUT_EXCEPTION.
                        if (token == null) {
                            restErrorInterface.onError(0, "Token is null!");
                            return;
                        }
                        // The token is stored before onSuccess, so intercept puts the new token on
                        // the request that onSuccess builds.
                        authToken = token;
                        restSuccessInterface.onSuccess();
                    }
                });
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "isValidAuthToken: " + e);
            // An IllegalArgumentException from hasAuthToken means there is neither a token nor a
            // provider, and it is reported as 403.
            restErrorInterface.onError(403, "Requesting auth token failed");
        }
    }

    /**
     * parseOrderingType accepts only the lower-case strings "asc" and "desc". Any other string
     * throws IllegalArgumentException, and a null string makes the switch throw
     * NullPointerException.
     */
    public enum OrderingType {
        ASCENDING,
        DESCENDING;

        public static OrderingType parseOrderingType(String s) throws IllegalArgumentException {
            switch (s) {
                case "asc":
                    return ASCENDING;
                case "desc":
                    return DESCENDING;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * This is the work that isValidAuthToken runs once a usable token is available.
     */
    private interface RestSuccessInterface {
        void onSuccess();
    }

    public interface RestErrorInterface {
        /**
         * A callback which notifies the caller that server responded with an error.
         *
         * @param errorCode The error code which should be analysed to determine what went wrong
         * @param message   The a text description of the error.
         */
        void onError(int errorCode, @Nullable String message);
    }

    /**
     * Each receiver interface adds its own success method to onError, which it inherits from
     * RestErrorInterface.
     */
    public interface ActiveModulesReceiver extends RestErrorInterface {
        void onActiveModules(List<String> activeModules);
    }

    public interface AddVirtualDeviceInstanceReceiver extends RestErrorInterface {
        void onAdded(VirtualDeviceInstanceData addedVirtualDevice);
    }

    public interface BundleDetailsReceiver extends RestErrorInterface {
        void onBundleDetails(Bundle bundle);
    }

    public interface BundleListReceiver extends RestErrorInterface {
        void onBundleList(int count, List<Bundle> bundleList);
    }

    public interface BundleModificationAutoSaveReceiver extends RestErrorInterface {
        void onBundleModificationAutoSaveSuccess(int responseCode);
    }

    public interface DelegationNodeReceiver extends RestErrorInterface {
        void onDelegatedNodes(JSONObject jsonObject);
    }

    public interface DeviceListReceiver extends RestErrorInterface {
        void onDeviceList(int count, List<Device> deviceList);
    }

    /**
     * Its success method is the data-free onSuccess from RestSuccessInterface, which is called
     * after a successful delete.
     */
    public interface DeviceNotificationDeleteReceiver extends RestErrorInterface, RestSuccessInterface { }

    /**
     * getDeviceNotificationInstance calls onStarted before it sends the request.
     */
    public interface DeviceNotificationInstancesReceiver extends RestErrorInterface {
        void onReceived(Collection<NotificationData> notifications);

        void onStarted();
    }

    public interface DeviceNotificationReceiver extends RestErrorInterface {
        void onDeviceNotificationAdded(String token, int id);
    }

    public interface DeviceReceiver extends RestErrorInterface {
        void onDevice(List<Device> deviceList);
    }

    public interface DomainReceiver extends RestErrorInterface {
        void onDomain(ArrayList<String> domains);
    }

    public interface MediaExtractorDeleteResultReceiver extends RestErrorInterface {
        void onResult(int responseCode, String message);
    }

    /**
     * The list version of onMediaExtractorResult also takes the server's total, which can be
     * larger than results.size().
     */
    public interface MediaExtractorListResultReceiver extends RestErrorInterface {
        void onMediaExtractorResult(int count, ArrayList<ExtractorTask> results);
    }

    public interface MediaExtractorResultReceiver extends RestErrorInterface {
        void onMediaExtractorResult(ExtractorTask result);
    }

    public interface RemoveVirtualDeviceInstanceReceiver extends RestErrorInterface {
        void onRemove();
    }

    public interface UserListReceiver extends RestErrorInterface {
        void onUser(User user);
    }

    public interface VirtualDeviceDefinitionReceiver extends RestErrorInterface {
        void onVirtualDeviceDefinition(VirtualDeviceDefinition vdef);
    }

    public interface VirtualDeviceInstanceReceiver extends RestErrorInterface {
        void onVirtualDeviceInstance(VirtualDeviceInstance virtualDeviceInstance);
    }

    public interface ViewDetailsReceiver extends RestErrorInterface {
        void onViewDetails(View view);
    }

    /**
     * countOfViews can differ from viewList.size(), because ViewListCallback passes the server's
     * total when the reply is an object.
     */
    public interface ViewListReceiver extends RestErrorInterface {
        void onViews(Integer countOfViews, List<View> viewList);
    }

    public interface ViewModifyResultReceiver extends RestErrorInterface {
        void onViewModificationSuccess(int responseCode);
    }

    public interface XMPPConfigurationReceiver extends RestErrorInterface {
        void onXMPPConfig(String userJid, String token, String xmppHost, int xmppPort, String boshServiceAddress);
    }
}
