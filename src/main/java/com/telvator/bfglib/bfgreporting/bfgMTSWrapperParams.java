/*
 * Builds the outer envelope for one reported event. populateWithDefaultValues fills app, device,
 * locale, user and session fields from SDK helpers, and setParams attaches the event-specific
 * bfgStandardParams as data. Each field's JSON key is fixed by its @SerializedName annotation. As
 * a Gson JsonSerializer for collections, the class also turns a list of objects into a JSON array
 * one element at a time.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public class bfgMTSWrapperParams implements JsonSerializer<Collection<?>> {

    @SerializedName("eventType")
    @Expose
    public String eventType;
    @SerializedName("eventId")
    @Expose
    public String eventId;
    @SerializedName("sessionId")
    @Expose
    public String sessionId;
    @SerializedName("playSessionId")
    @Expose
    public String playSessionId;
    @SerializedName("msgPayloadVersion")
    @Expose
    public Integer msgPayloadVersion;
    @SerializedName("appName")
    @Expose
    public String appName;
    @SerializedName("environment")
    @Expose
    public String environment;
    @SerializedName("clientTimezoneOffset")
    @Expose
    public Integer clientTimezoneOffset;
    @SerializedName("timestampClient")
    @Expose
    public Long timestampClient;
    @SerializedName("ip")
    @Expose
    public String ip;
    @SerializedName("appVersion")
    @Expose
    public String appVersion;
    @SerializedName("appBuildVersion")
    @Expose
    public String appBuildVersion;
    @SerializedName("countryCode")
    @Expose
    public String countryCode;
    @SerializedName("languageCode")
    @Expose
    public String languageCode;
    @SerializedName("bfgSdkVersion")
    @Expose
    public String bfgSdkVersion;
    @SerializedName("platform")
    @Expose
    public String platform;
    @SerializedName("clientEventId")
    @Expose
    public String clientEventId;
    @SerializedName("bfgudid")
    @Expose
    public String bfgudid;
    @SerializedName("raveId")
    @Expose
    public String raveId;
    @SerializedName("appUserId")
    @Expose
    public Long appUserId;
    @SerializedName("data")
    @Expose
    public bfgStandardParams data;


    public void populateWithDefaultValues() {
        environment = bfgReporting.sharedInstance().getMTSEnvironment();
        appName = bfgUtils.getAppName();
        clientTimezoneOffset = bfgUtils.getCurrentGMTOffset();
        // adjustedNowMs is in milliseconds and the long division truncates to whole seconds, so
        // 1,700,000,123,456 ms becomes 1,700,000,123.
        timestampClient = bfgTimeManager.adjustedNowMs() / 1000;
        appVersion = bfgUtils.getAppVersionName();
        appBuildVersion = bfgUtils.getAppVersionCode();
        Locale locale = Locale.getDefault();
        countryCode = locale.getCountry();
        languageCode = bfgUtils.userPreferredLanguage();
        // Zero-padded, eight-digit lowercase hex, so a version value of 66051 (0x10203) becomes
        // 00010203.
        bfgSdkVersion = String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT);
        platform = "android";
        // A fresh random UUID on every call, so calling this again gives the event a new client
        // id.
        clientEventId = UUID.randomUUID().toString();
        bfgudid = bfgUtils.bfgUDID();
        raveId = bfgRaveInternal.sharedInstance().raveId();
        // TextUtils.isEmpty is true for both null and empty, so a missing id is replaced by a
        // fixed fallback and the field is never blank.
        if(TextUtils.isEmpty(raveId)){
            raveId = "00000000000000000000000000000000";
        }
        appUserId = bfgUtils.uid();
        // Falls back to an empty string when no session id is stored; eventId below is likewise
        // empty and msgPayloadVersion is zero.
        sessionId = bfgSettings.getString("session_id", "");
        // The cast requires the shared manager instance to be a bfgManagerInternal; otherwise it
        // throws ClassCastException.
        playSessionId = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).playSessionId;
        msgPayloadVersion = 0;
        eventId = "";
    }

    public void setParams(bfgStandardParams params) {
        data = params;
    }

    /**
     * Returns null rather than an empty array when the collection is null or empty. Otherwise each
     * element goes through ctx.serialize, so adapters registered on the calling Gson apply to each
     * element.
     */
    @Override
    public JsonElement serialize(Collection<?> paramsList, Type type, JsonSerializationContext ctx) {
        JsonArray rootObject = null;
        if (paramsList != null && !paramsList.isEmpty()) {
            rootObject = new JsonArray();
            for (Object params : paramsList) {
                JsonElement obj = ctx.serialize(params);
                rootObject.add(obj);
            }
        }
        return rootObject;
    }
}
