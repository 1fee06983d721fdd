/*
 * Sends each request through one Volley queue as a POST of the Gson-serialized body, which is
 * either a key map or a ConcertTicketRegisterInfo. The JSON reply is parsed into the class the
 * caller names. Several requests share one result LiveData: the device calls share
 * userDeviceListInfo, the ticket calls share concertTicketListInfo, and status and sign-out share
 * userAccountStatus. Observers therefore rely on the name inside ApiStatus to tell which call
 * ended. Volley delivers its callbacks on the main thread, which setValue requires.
 */
package com.prilenex.triples.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.ApiStatus;
import com.prilenex.triples.classmodels.AuthInfo;
import com.prilenex.triples.classmodels.ConcertListInfo;
import com.prilenex.triples.classmodels.ConcertTicketListInfo;
import com.prilenex.triples.classmodels.ConcertTicketRegisterInfo;
import com.prilenex.triples.classmodels.DeviceInfo;
import com.prilenex.triples.classmodels.HelpListInfo;
import com.prilenex.triples.classmodels.NoticeListInfo;
import com.prilenex.triples.classmodels.PageInfo;
import com.prilenex.triples.classmodels.SeatRangeInfo;
import com.prilenex.triples.classmodels.SyncPlayListInfo;
import com.prilenex.triples.classmodels.ThemeMemberList;
import com.prilenex.triples.classmodels.UserAccountStatus;
import com.prilenex.triples.classmodels.UserAuthInfo;
import com.prilenex.triples.classmodels.UserDeviceListInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client of the app's API server (R.string.server_url): each request is one JSON POST to
 * "api/<name>"; the reply is published on its LiveData, then ApiStatus(name, "success"). A failed
 * request publishes only ApiStatus(name, "error ...").
 */
public class ApiViewModel extends ViewModel {
    private static final String TAG = "ApiViewModel";

    /**
     * A single Gson instance both writes request bodies and parses replies, so field naming is the
     * same in both directions.
     */
    private final Gson gson = new Gson();
    /**
     * Built from the application context, so the queue holds no activity for the life of this
     * ViewModel.
     */
    private final RequestQueue queue = Volley.newRequestQueue(MainApplication.appContext);
    /**
     * Used as a prefix with "api/" appended directly, so the configured URL must end with "/".
     */
    private final String serverUrl = MainApplication.appContext.getString(R.string.server_url);

    /**
     * Shared by every request; LiveData keeps only the latest value, so an observer that becomes
     * active later sees only the last status.
     */
    private final MutableLiveData<ApiStatus> apiStatus = new MutableLiveData<>();
    private final MutableLiveData<UserAccountStatus> userAccountStatus = new MutableLiveData<>();
    private final MutableLiveData<UserAuthInfo> userAuthInfo = new MutableLiveData<>();
    private final MutableLiveData<UserDeviceListInfo> userDeviceListInfo = new MutableLiveData<>();
    private final MutableLiveData<SyncPlayListInfo> syncPlayListInfo = new MutableLiveData<>();
    private final MutableLiveData<ConcertListInfo> concertListInfo = new MutableLiveData<>();
    private final MutableLiveData<NoticeListInfo> noticeListInfo = new MutableLiveData<>();
    private final MutableLiveData<HelpListInfo> helpListInfo = new MutableLiveData<>();
    private final MutableLiveData<ThemeMemberList> themeMemberList = new MutableLiveData<>();
    private final MutableLiveData<ConcertTicketListInfo> concertTicketListInfo = new MutableLiveData<>();
    private final MutableLiveData<SeatRangeInfo> seatRangeInfo = new MutableLiveData<>();

    /**
     * Observers get read-only LiveData; only this class posts values.
     */
    public LiveData<ApiStatus> getApiStatus() { return apiStatus; }
    public LiveData<UserAccountStatus> getUserAccountStatus() { return userAccountStatus; }
    public LiveData<UserAuthInfo> getUserAuthInfo() { return userAuthInfo; }
    public LiveData<UserDeviceListInfo> getUserDeviceListInfo() { return userDeviceListInfo; }
    public LiveData<SyncPlayListInfo> getSyncPlayListInfo() { return syncPlayListInfo; }
    public LiveData<ConcertListInfo> getConcertListInfo() { return concertListInfo; }
    public LiveData<NoticeListInfo> getNoticeListInfo() { return noticeListInfo; }
    public LiveData<HelpListInfo> getHelpListInfo() { return helpListInfo; }
    public LiveData<ThemeMemberList> getThemeMemberList() { return themeMemberList; }
    public LiveData<ConcertTicketListInfo> getConcertTicketListInfo() { return concertTicketListInfo; }
    public LiveData<SeatRangeInfo> getSeatRangeInfo() { return seatRangeInfo; }

    /** A new uid joins (JOINED), a known one signs in (SIGN_IN). */
    public void requestUserAccountStatus(String uid) {
        send("user_account_status", map("userId", uid), UserAccountStatus.class, userAccountStatus);
    }

    /**
     * authInfo is nested by Gson as a JSON object under "authInfo".
     */
    public void requestUserAuth(String uid, AuthInfo authInfo) {
        send("user_auth", map("userId", uid, "authInfo", authInfo), UserAuthInfo.class, userAuthInfo);
    }

    public void requestUserDeviceList(String userId) {
        send("user_device_list", map("userId", userId), UserDeviceListInfo.class, userDeviceListInfo);
    }

    /** Adds the device, or changes the one with its address. */
    public void requestUpdateDevice(String userId, DeviceInfo deviceInfo) {
        // The reply is the whole device list, published on the same LiveData as
        // requestUserDeviceList.
        send("user_device_update", map("userId", userId, "deviceInfo", deviceInfo), UserDeviceListInfo.class, userDeviceListInfo);
    }

    public void requestDeleteDevice(String userId, DeviceInfo deviceInfo) {
        send("user_device_delete", map("userId", userId, "deviceInfo", deviceInfo), UserDeviceListInfo.class, userDeviceListInfo);
    }

    /** Ends in UserAccountStatus "SIGN_OUT". */
    public void requestSignOut(String userId) {
        send("user_sign_out", map("userId", userId), UserAccountStatus.class, userAccountStatus);
    }

    public void requestSyncPlayList(String artistName, PageInfo pageInfo) {
        send("sync_play_list", map("artistName", artistName, "pageInfo", pageInfo), SyncPlayListInfo.class, syncPlayListInfo);
    }

    public void requestConcertList(String artistName, PageInfo pageInfo, String language) {
        send("concert_list", map("artistName", artistName, "pageInfo", pageInfo, "language", language), ConcertListInfo.class, concertListInfo);
    }

    public void requestNoticeList(String artistName, PageInfo pageInfo, String language) {
        send("notice_list", map("artistName", artistName, "pageInfo", pageInfo, "language", language), NoticeListInfo.class, noticeListInfo);
    }

    public void requestHelpList(String artistName, PageInfo pageInfo, String language) {
        send("help_list", map("artistName", artistName, "pageInfo", pageInfo, "language", language), HelpListInfo.class, helpListInfo);
    }

    public void requestMemberList(String artistName) {
        send("member_list", map("artistName", artistName), ThemeMemberList.class, themeMemberList);
    }

    public void requestConcertTicketList(String userId, String concertId) {
        send("concert_ticket_list", map("userId", userId, "concertId", concertId), ConcertTicketListInfo.class, concertTicketListInfo);
    }

    /** The seats of the register info's current level. */
    public void requestSeatRange(ConcertTicketRegisterInfo registerInfo) {
        // The register info itself is the body, so its fields become the top-level JSON keys
        // instead of being wrapped in a map.
        send("seat_range", registerInfo, SeatRangeInfo.class, seatRangeInfo);
    }

    /** Registers the ticket of the seats picked at every level; the reply is the user's tickets. */
    public void requestTicketRegisterBySeat(ConcertTicketRegisterInfo registerInfo) {
        send("ticket_register", registerInfo, ConcertTicketListInfo.class, concertTicketListInfo);
    }

    /**
     * This call sends the user as "ownerId", unlike the other calls, which use "userId".
     */
    public void requestTicketDelete(String ownerId, String ticketId) {
        send("ticket_delete", map("ownerId", ownerId, "ticketId", ticketId), ConcertTicketListInfo.class, concertTicketListInfo);
    }

    public void requestDeviceMapping(String userId, String ticketId, DeviceInfo deviceInfo) {
        send("device_mapping", map("userId", userId, "ticketId", ticketId, "deviceInfo", deviceInfo), ConcertTicketListInfo.class, concertTicketListInfo);
    }

    /**
     * Reads keys at even positions and values at odd ones; insertion order fixes the JSON field
     * order. For example, map("userId", "u1", "pageInfo", p) gives {userId=u1, pageInfo=p}. A
     * repeated key keeps its last value, an odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * The body goes to a JSON string and then to a JSONObject. Gson drops null map values by
     * default, so those keys are absent from the request.
     */
    private <T> void send(String name, Object body, Class<T> type, MutableLiveData<T> result) {
        LogHelper.log(false, TAG, name, "request");
        try {
            queue.add(new JsonObjectRequest(Request.Method.POST, serverUrl + "api/" + name, new JSONObject(gson.toJson(body)), response -> {
                T value;
                try {
                    // A malformed reply throws a runtime exception from Gson; it is reported as an
                    // error and the result LiveData keeps its old value.
                    value = gson.fromJson(response.toString(), type);
                } catch (RuntimeException e) {
                    apiStatus.setValue(new ApiStatus(name, "error " + e.getMessage()));
                    return;
                }
                // the user's device list always ends with the "new device" slot
                if (value instanceof UserDeviceListInfo) ((UserDeviceListInfo) value).userDeviceList.add(new DeviceInfo());
                // The result is set before the status, so an observer reacting to "success"
                // already finds the new value.
                result.setValue(value);
                apiStatus.setValue(new ApiStatus(name, "success"));
            }, error -> {
                // networkResponse is null when no HTTP reply came, such as on a timeout or with no
                // connection. In that case the error's text is used; otherwise the status is the
                // code and body, for example "error 404 ...".
                NetworkResponse reply = error.networkResponse;
                apiStatus.setValue(new ApiStatus(name, "error " + (reply == null ? String.valueOf(error) : reply.statusCode + " " + new String(reply.data, StandardCharsets.UTF_8))));
            }));
        } catch (JSONException e) {
            // Reached only while building the request body, for example from a null body, which
            // Gson writes as "null"; nothing is queued then.
            apiStatus.setValue(new ApiStatus(name, "error " + e.getMessage()));
        }
    }
}
