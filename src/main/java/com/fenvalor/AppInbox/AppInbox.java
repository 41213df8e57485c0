/*
 * Connects an app to an inbox service in two ways: a websocket that pushes new messages to
 * registered OnNewMessageCallback handlers, and Retrofit requests through the helpers' network
 * repository that page messages, count unread ones, change status, list labels and fetch one
 * message. init must run first, because it sets destinationId, lookupType and lookupId, which the
 * socket auth and most requests carry. A successful list load replaces the messages list, sets
 * loadSuccess and queues every changed handler on the shared UI operation queue. A status change
 * the server confirms queues the same handlers. Both handler lists are guarded by synchronizing on
 * the list itself.
 */
package com.fenvalor.AppInbox;

import android.text.TextUtils;

import com.fenvalor.APICallback;
import com.fenvalor.FenvalorNetworkRepository;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.HelpersPackage;
import com.fenvalor.Logger;
import com.fenvalor.OperationQueue;
import com.fenvalor.SharedPrefsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppInbox {
    // Socket domain
    private final String socketDomain = com.fenvalor.RetrofitClientInstance.host("wss://ws.inbox-service.example/") + "app-inbox";

    // Constant

    public static String AUDIENCE_TYPE_CUSTOMER = "customer";
    public static String AUDIENCE_TYPE_VISITOR = "visitor";


    // Private data
    private static final Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());
    // private data
    private final HelpersPackage hp;
    /**
     * Handlers queued by triggerChanged; every add, remove and iteration locks on this list.
     */
    private final List<AppInboxChangedCallback> changedCallbacks;
    /**
     * Handlers called directly by the socket "messages" listener, under a lock on this list.
     */
    private final List<OnNewMessageCallback> onNewMessageCallbacks;
    private final String portalId;
    /**
     * Replaced by a new empty list each time a download starts, so a reference a caller got from
     * getMessages earlier keeps the old contents.
     */
    private List<MessageInbox> messages = new ArrayList<>();
    /**
     * Stays null until a count response arrives; the no-argument getter reports null as 0.
     */
    private Integer countMessageUnread = null;
    private List<String> labels = new ArrayList<>();
    /**
     * False from the start of each download until its entries have been parsed.
     */
    private boolean loadSuccess;
    private String destinationId;
    private String lookupId;
    private String lookupType;
    /**
     * Current socket; initSocket disconnects it before creating the next one.
     */
    private Socket client = null;
    /**
     * Page size sent with every list request; 5 until setPageLimit changes it.
     */
    private int limit = 5;

    public AppInbox(HelpersPackage helpersPackage, String portalId) {
        loadSuccess = false;
        hp = helpersPackage;
        this.portalId = portalId;

        changedCallbacks = new ArrayList<>();
        onNewMessageCallbacks = new ArrayList<>();
    }

    /**
     * Stores the identifiers and resolves lookupId, then opens the socket. All failures, including
     * a null lookupType, are caught here and only printed, so the caller is never told that init
     * failed.
     */
    public void init(String destinationId, String lookupType) {
        try {
            this.destinationId = destinationId;
            this.lookupType = lookupType;
            String lookupId;
            // Customer audiences use the SDK's customer id, falling back to the value stored in
            // shared preferences.
            if (this.lookupType.equals(AUDIENCE_TYPE_CUSTOMER)) {
                lookupId = FenvalorSdk.getInstance().getCustomerId();
                if (lookupId == null) {
                    SharedPrefsHelper cfg = FenvalorSdk.getSharedPrefsHelper(FenvalorSdk.getInstance().getContext());
                    lookupId = cfg.getString(SharedPrefsHelper.KEY_CUSTOMER_ID);
                    if (TextUtils.isEmpty(lookupId)) {
                        // No customer id from either source: the socket is not opened and lookupId
                        // keeps its previous value, which is null on the first call.
                        throw new Exception("Please set customer to receive notification");
                    }
                }
            } else {
                // Every non-customer audience is identified by the SDK uid, with no fallback.
                lookupId = FenvalorSdk.getInstance().getUid();
            }
            this.lookupId = lookupId;
            // A malformed socket URL throws URISyntaxException here, which the catch below
            // absorbs.
            initSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a websocket-only socket.io connection that authenticates with portal, destination and
     * lookup identifiers, then wires the connection logging and the "messages" push listener.
     */
    private void initSocket() throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.auth = new HashMap<>();
        options.auth.put("portalId", portalId);
        options.auth.put("destinationId", destinationId);
        options.auth.put("lookupId", lookupId);
        options.auth.put("lookupType", lookupType);
        options.transports = new String[]{"websocket"};
        // forceNew gives this socket its own connection instead of sharing a cached one for the
        // same URL.
        options.forceNew = true;
        // Drops the earlier connection so a repeated init does not leave two sockets delivering
        // the same pushes.
        if (client != null) {
            client.disconnect();
        }
        client = IO.socket(socketDomain, options);
        client.connect();
        client.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logger.debug("socket", "Connected");
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logger.debug("socket", "disconnected");
            }
        }).on("messages", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                boolean isTrigger = false;
                for (Object arg : args) {
                    JsonParser parser = new JsonParser();
                    JsonElement jsonElement = parser.parse(arg.toString());
                    JsonObject data = jsonElement.getAsJsonObject();
                    JsonArray messageData = (JsonArray) data.get("data");
                    if (messageData != null) {
                        for (JsonElement element : messageData) {
                            JsonObject itemObject = element.getAsJsonObject();
                            MessageInbox message = MessageInbox.fromJson(itemObject);
                            // Pushed items without an item id are dropped before any handler sees
                            // them.
                            if (message.getItemId() != null) {
                                synchronized (onNewMessageCallbacks) {
                                    for (OnNewMessageCallback handler : onNewMessageCallbacks) {
                                        handler.onNewMessage(message);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches one page for the given catalogs. It clears messages at once, so getMessages returns
     * an empty list until the response fills it. A null body or missing "data" returns without
     * calling either callback method.
     */
    private void downloadMessages(String portalId, List<String> catalogsList, int page, APICallback<List<MessageInbox>> callback) {
        loadSuccess = false;
        // loaded and messages are the same new list, and the response appends to it in server
        // order.
        List<MessageInbox> loaded = messages = new ArrayList<>();
        FenvalorNetworkRepository nr = hp.getNetworkRepository();
        Call<JsonObject> call = nr.getListNotification(portalId, catalogsList, destinationId, lookupId, lookupType, page, limit);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body == null) {
                    return;
                }
                JsonObject dataObject = (JsonObject) body.get("data");
                if (dataObject == null) {
                    return;
                }
                JsonArray dataMessages = (JsonArray) dataObject.get("entries");
                if (dataMessages.isJsonArray()) {
                    for (JsonElement element : dataMessages) {
                        JsonObject itemObject = element.getAsJsonObject();
                        MessageInbox message = MessageInbox.fromJson(itemObject);
                        loaded.add(message);
                    }
                    // loadSuccess is set before the callback and triggerChanged, so code they
                    // start sees isLoadSuccess() as true.
                    loadSuccess = true;
                    if (callback != null) {
                        callback.onResponse(loaded);
                    }
                    triggerChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Public entry for a page of messages filtered by catalog ids; the page size comes from
     * setPageLimit.
     */
    public void getListNotification(List<String> catalogs, int page, APICallback<List<MessageInbox>> callback) {
        loadSuccess = false;
        downloadMessages(portalId, catalogs, page, callback);
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    /**
     * A handler added after a successful load is called at once, on the caller's thread and
     * outside the lock, so it does not wait for the next change.
     */
    public void addChangedHandler(AppInboxChangedCallback handler) {
        synchronized (changedCallbacks) {
            changedCallbacks.add(handler);
        }
        if (loadSuccess) {
            handler.appInboxChanged();
        }
    }

    public void addOnNewMessageCallback(OnNewMessageCallback handler) {
        synchronized (onNewMessageCallbacks) {
            onNewMessageCallbacks.add(handler);
        }
    }

    public void removeChangedHandler(AppInboxChangedCallback handler) {
        synchronized (changedCallbacks) {
            changedCallbacks.remove(handler);
        }
    }

    /**
     * this method return the count message badge but this action is only available when user call
     * method {@link #getCountNotificationUnread(APICallback)} otherwise return 0
     *
     * @return return the number of unread messages
     */

    public Integer getCountNotificationUnread() {
        // Maps "never fetched" to 0, so an unfetched count and a true zero look the same.
        if (countMessageUnread != null) {
            return this.countMessageUnread;
        } else {
            return 0;
        }
    }

    /**
     * @param callback count the total number of unread messages
     */
    public void getCountNotificationUnread(APICallback<Integer> callback) {
        // Asks the server for the unread count and stores it before the callback, so the
        // no-argument getter agrees with the value delivered.
        FenvalorNetworkRepository nr = hp.getNetworkRepository();
        Call<JsonObject> call = nr.getCountNotificationUnread(portalId, lookupId, lookupType, destinationId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body == null) {
                    return;
                }
                JsonObject dataObject = (JsonObject) body.get("data");
                if (dataObject == null) {
                    return;
                }
                int count = 0;
                // A response without "total" counts as 0; for example {"data":{}} stores 0 and
                // passes 0 to the callback.
                if (dataObject.has("total")) {
                    count = dataObject.get("total").getAsInt();
                }
                countMessageUnread = count;
                if (callback != null) {
                    callback.onResponse(count);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Each handler is a Runnable, so it is posted to the shared UI operation queue instead of
     * being called on the network thread.
     */
    void triggerChanged() {
        synchronized (changedCallbacks) {
            for (AppInboxChangedCallback handler : changedCallbacks) {
                OperationQueue.sharedInstance().addUiOperation(handler);
            }
        }
    }

    /**
     * Returns the live list, not a copy; a running download appends to it.
     */
    public List<MessageInbox> getMessages() {
        return messages;
    }

    /**
     * @param limit limit on page.
     */

    public void setPageLimit(int limit) {
        // Takes effect with the next list request; the value is passed on unchecked.
        this.limit = limit;
    }


    /**
     * <b>Note:</b>Check carefully when calling this function - it reloads the messages and notifies
     * the changed handlers so the UI can be updated.
     */
    public void forceRefreshData() {
        // Reloads page 1 with no catalog filter and no callback, so only the changed handlers
        // learn of the result.
        List<String> labels = new ArrayList<>();
        downloadMessages(portalId, labels, 1, null);
    }


    /**
     * Mark as read message whose status is unread
     * Delete message
     *
     * @param messageId: item id
     * @param status:    the new status, e.g. READ to mark as read, DELETE to delete.
     */
    public void updateMessage(List<String> messageId, MessageInbox.MessageStatus status)
    {
        // Sends the enum's integer code, for example READ as 2, for the given ids. The local
        // messages list is not updated, and changed handlers are queued only when the server
        // replies with a true "status".
        FenvalorNetworkRepository nr = hp.getNetworkRepository();
        Call<JsonObject> call = nr.updateNotification(portalId, messageId, status.getValue(), destinationId, lookupId, lookupType);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body == null) {
                    return;
                }
                JsonObject dataObject = (JsonObject) body.get("data");
                if (dataObject == null) {
                    return;
                }
                // This local status shadows the MessageStatus parameter; it is the server's
                // success flag.
                JsonElement status = dataObject.get("status");
                if (status.getAsBoolean()) {
                    triggerChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures are only printed; callers get no signal.
                t.printStackTrace();
            }
        });
    }

    /**
     * Send status read to all messages whose status is unread
     *
     * @param customerId: uid user sdk
     */
    public void markAllAsRead(String customerId) {
        // Sends only the portal id and the id passed in, not the lookup identifiers that init
        // stored.
        FenvalorNetworkRepository nr = hp.getNetworkRepository();
        nr.markAllAsRead(portalId, customerId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // The checks run left to right, so "status" is read only when the body and its
                // "data" object exist.
                if (body != null && body.get("data") != null && body.getAsJsonObject("data").get("status").getAsBoolean()) {
                    triggerChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Fetches every catalog and passes them to the callback as a new list; the result is not
     * stored in this object.
     */
    public void getAllLabels(APICallback<List<Catalog>> callback) {
        FenvalorNetworkRepository nr = hp.getNetworkRepository();
        Call<JsonObject> call = nr.getAllLabels(portalId, lookupId, lookupType, destinationId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body == null) {
                    return;
                }
                JsonObject dataObject = (JsonObject) body.get("data");
                if (dataObject == null) {
                    return;
                }
                List<Catalog> catalogs = new ArrayList<>();
                JsonArray labelsList = dataObject.getAsJsonArray("entries");
                if (labelsList.isJsonArray()) {
                    for (JsonElement element : labelsList) {
                        JsonObject itemObject = element.getAsJsonObject();
                        Catalog catalog = Catalog.fromJson(itemObject);
                        catalogs.add(catalog);
                    }
                }
                if (callback != null) {
                    callback.onResponse(catalogs);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Method to return all the details of the message
     *
     * @param messageId: item id
     */
    public void getDetailMessage(String messageId, APICallback<MessageInbox> callback) {
        // Requests one message by id without the destination id; the "data" object itself is
        // parsed as the message.
        FenvalorNetworkRepository nr = hp.getNetworkRepository();
        Call<JsonObject> call = nr.getMessageDetail(messageId, portalId, lookupId, lookupType);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body == null) {
                    return;
                }
                JsonObject dataObject = (JsonObject) body.get("data");
                if (dataObject == null) {
                    return;
                }
                MessageInbox message = MessageInbox.fromJson(dataObject);
                if (callback != null) {
                    callback.onResponse(message);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }
}
