/*
 * Tracks how often each story, destination and zone id has seen an event such as an impression, a
 * click or an opt-in submit, and decides whether a media template may still be shown under its
 * frequency caps. Counts are kept in shared preferences as three JSON strings, one per scope. Each
 * string maps an id to its per-event counts and to one shared timeExpire. getFrequency reads all
 * three and drops expired ids. processIncreaseFreq adds to the counts and writes each scope back,
 * and checkFrequencyTemplate compares the unexpired counts with the template's caps.
 */
package com.fenvalor.MediaTemplate;

import android.text.TextUtils;

import com.fenvalor.FenvalorSdk;
import com.fenvalor.SharedPrefsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Frequency {

    public static final String KEY_IMPRESSION = "impression";
    public static final String KEY_CLICK = "click";
    public static final String KEY_SUBMIT = "submit_optin";
    /**
     * Shared-preference keys that hold the stored JSON for the story, destination and zone scopes.
     */
    private static final String KEY_FREQ_CAPPING = "at_freq_capping";
    private static final String KEY_FREQ_CAPPING_DEST = "at_freq_capping_destination";
    private static final String KEY_FREQ_CAPPING_ZONE = "at_freq_capping_zone";

    /**
     * Resolved once, when each Frequency is constructed, from the context of the SDK instance.
     */
    private final SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(FenvalorSdk.getInstance().getContext());

    /**
     * Returns {story, destination, zone}, each an object from id to item holding only unexpired
     * entries; a missing or empty stored string gives an empty object. Returns null if any stored
     * string fails to parse, or if it holds an id whose value is not an object.
     */
    public JsonObject getFrequency() {
        final long now = System.currentTimeMillis();
        FenvalorSdk.logger.debug("system time now %s", now);
        try {
            JsonObject freqJson = new JsonObject();

            String freqStr = sharedPrefsHelper.getString(KEY_FREQ_CAPPING);
            String freqDestStr = sharedPrefsHelper.getString(KEY_FREQ_CAPPING_DEST);
            String freqZoneStr = sharedPrefsHelper.getString(KEY_FREQ_CAPPING_ZONE);

            freqJson.add("story", cleanExpired(freqStr, now));
            freqJson.add("destination", cleanExpired(freqDestStr, now));
            freqJson.add("zone", cleanExpired(freqZoneStr, now));

            return freqJson;
        } catch (JSONException e) {
            FenvalorSdk.logger.debug("Error parsing frequency JSON %s", e);
            return null;
        }
    }

    /**
     * An entry survives only if its timeExpire is strictly after now: timeExpire 1000 at now 1000
     * is dropped. The pruned org.json object is then serialized and parsed again as a Gson
     * JsonObject for the callers.
     */
    private JsonObject cleanExpired(String jsonStr, long now) throws JSONException {
        JSONObject raw = new JSONObject(TextUtils.isEmpty(jsonStr) ? "{}" : jsonStr);
        Iterator<String> keys = raw.keys();

        while (keys.hasNext()) {
            String k = keys.next();
            JSONObject v = raw.getJSONObject(k);
            if (!v.has("timeExpire") || v.getLong("timeExpire") <= now) {
                keys.remove();
            }
        }

        JsonParser parser = new JsonParser();

        return parser.parse(raw.toString()).getAsJsonObject();
    }

    /**
     * Computes the last second of the window that contains the current moment, in the default time
     * zone, with milliseconds zeroed. An unknown timeUnit, "every" with a null or non-positive
     * timeValue, or an unknown unitValue moves no field. The result is then the current time cut
     * to the second, which cleanExpired treats as already expired; a null timeUnit throws from the
     * String switch.
     */
    public static long getTimeExpire(String timeUnit, Integer timeValue, String unitValue) {
        Calendar now = Calendar.getInstance();
        Calendar expire = (Calendar) now.clone();

        switch (timeUnit) {
            case "hourly":
                expire.set(Calendar.MINUTE, 59);
                expire.set(Calendar.SECOND, 59);
                break;
            case "daily":
                expire.set(Calendar.HOUR_OF_DAY, 23);
                expire.set(Calendar.MINUTE, 59);
                expire.set(Calendar.SECOND, 59);
                break;
            case "weekly":
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so adding 8 minus it always lands
                // on the next Sunday: Wednesday (4) adds 4 days, Saturday (7) adds 1 and Sunday
                // (1) adds 7.
                int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
                int daysToAdd = 7 - dayOfWeek + 1;
                expire.add(Calendar.DAY_OF_MONTH, daysToAdd);
                expire.set(Calendar.HOUR_OF_DAY, 23);
                expire.set(Calendar.MINUTE, 59);
                expire.set(Calendar.SECOND, 59);
                break;
            case "monthly":
                // getActualMaximum gives the real length of the month, for example 29 for February
                // in a leap year.
                expire.set(Calendar.DAY_OF_MONTH, expire.getActualMaximum(Calendar.DAY_OF_MONTH));
                expire.set(Calendar.HOUR_OF_DAY, 23);
                expire.set(Calendar.MINUTE, 59);
                expire.set(Calendar.SECOND, 59);
                break;
            case "yearly":
                expire.set(Calendar.MONTH, Calendar.DECEMBER);
                expire.set(Calendar.DAY_OF_MONTH, 31);
                expire.set(Calendar.HOUR_OF_DAY, 23);
                expire.set(Calendar.MINUTE, 59);
                expire.set(Calendar.SECOND, 59);
                break;
            case "every":
                // The current period counts as the first of timeValue periods, which is why the
                // additions below use timeValue - 1.
                if (timeValue != null && timeValue > 0) {
                    switch (unitValue) {
                        case "hour":
                            // Example: timeValue 3 at 10:15 gives 12:59:59.
                            if (timeValue > 1) expire.add(Calendar.HOUR_OF_DAY, timeValue - 1);
                            expire.set(Calendar.MINUTE, 59);
                            expire.set(Calendar.SECOND, 59);
                            break;
                        case "day":
                            if (timeValue > 1) expire.add(Calendar.DAY_OF_MONTH, timeValue - 1);
                            expire.set(Calendar.HOUR_OF_DAY, 23);
                            expire.set(Calendar.MINUTE, 59);
                            expire.set(Calendar.SECOND, 59);
                            break;
                        case "week":

                            // Several weeks make a run of 7*timeValue days that counts today, so
                            // timeValue 2 adds 13 days; a single week ends on the coming Sunday,
                            // as "weekly" does.
                            if (timeValue > 1) {
                                int daysFromWeeks = timeValue * 7;
                                int targetDaysToAdd = daysFromWeeks - 1;
                                expire.add(Calendar.DAY_OF_MONTH, targetDaysToAdd);
                            } else {

                                int currentDayOfWeek = now.get(Calendar.DAY_OF_WEEK);
                                int daysToNextSunday = 7 - currentDayOfWeek + 1;
                                expire.add(Calendar.DAY_OF_MONTH, daysToNextSunday);
                            }

                            expire.set(Calendar.HOUR_OF_DAY, 23);
                            expire.set(Calendar.MINUTE, 59);
                            expire.set(Calendar.SECOND, 59);
                            break;

                        case "month":
                            // The month is added before the day is set, so the length of the new
                            // month is used: timeValue 2 in January ends on the last day of
                            // February.
                            if (timeValue > 1) expire.add(Calendar.MONTH, timeValue - 1);
                            expire.set(Calendar.DAY_OF_MONTH, expire.getActualMaximum(Calendar.DAY_OF_MONTH));
                            expire.set(Calendar.HOUR_OF_DAY, 23);
                            expire.set(Calendar.MINUTE, 59);
                            expire.set(Calendar.SECOND, 59);
                            break;
                        case "year":
                            if (timeValue > 1) expire.add(Calendar.YEAR, timeValue - 1);
                            expire.set(Calendar.MONTH, Calendar.DECEMBER);
                            expire.set(Calendar.DAY_OF_MONTH, 31);
                            expire.set(Calendar.HOUR_OF_DAY, 23);
                            expire.set(Calendar.MINUTE, 59);
                            expire.set(Calendar.SECOND, 59);
                            break;
                    }
                }
                break;
        }

        expire.set(Calendar.MILLISECOND, 0);
        return expire.getTimeInMillis();
    }

    /**
     * Records one occurrence of event for the story, destination and zone ids, each under its own
     * cap. A scope whose cap is null or lacks timeUnit is left unchanged. The three updates share
     * one snapshot, and each saved scope also drops the expired ids that getFrequency pruned.
     */
    public void processIncreaseFreq(int storyId, int destinationId, int zoneId,
                                    String event, JsonObject storyCapping,
                                    JsonObject destCapping, JsonObject zoneCapping) {
        JsonObject freq = getFrequency();
        updateFreq(freq, "story", KEY_FREQ_CAPPING, storyId, event, storyCapping);
        updateFreq(freq, "destination", KEY_FREQ_CAPPING_DEST, destinationId, event, destCapping);
        updateFreq(freq, "zone", KEY_FREQ_CAPPING_ZONE, zoneId, event, zoneCapping);
    }

    private void updateFreq(JsonObject freq, String scope, String key, int id, String event, JsonObject capping) {
        if (capping == null || !capping.has("timeUnit")) {
            return;
        }

        JsonObject scopeFreq = freq.getAsJsonObject(scope);
        JsonObject item = scopeFreq.has(String.valueOf(id)) ? scopeFreq.getAsJsonObject(String.valueOf(id)) : new JsonObject();

        // The first occurrence of an event in an id's window counts as 1, and each later one adds
        // 1 to the stored value.
        int current = item.has(event) ? item.get(event).getAsInt() + 1 : 1;
        // A missing timeValue becomes 0 and a missing unitValue becomes "day"; these matter only
        // for the "every" timeUnit.
        int timeValue = capping.has("timeValue") ? capping.get("timeValue").getAsInt() : 0;
        String unitValue = capping.has("unitValue") ? capping.get("unitValue").getAsString() : "day";
        String timeUnit = capping.has("timeUnit") ? capping.get("timeUnit").getAsString() : "";

        long timeExpire = getTimeExpire(timeUnit, timeValue, unitValue);
        // An existing item is unexpired because getFrequency pruned the others, so its expiry is
        // kept: the first counted event fixes the window. Example: a daily cap first hit at 10:00
        // expires at 23:59:59, and a click at 18:00 raises the count to 2 with the same expiry.
        // All events of one id share this expiry.
        if (item.has("timeExpire")) {
            timeExpire = item.get("timeExpire").getAsLong();
        }

        item.addProperty(event, current);
        item.addProperty("timeExpire", timeExpire);

        scopeFreq.add(String.valueOf(id), item);

        // Overwrites the stored string for this scope with the whole scope object, the other ids
        // included.
        sharedPrefsHelper.saveData(key, scopeFreq.toString());
    }

    /**
     * Returns true only when the story, destination and zone caps all still allow display, checked
     * in that order and stopping at the first refusal. storyId, destinationId and zoneId must be
     * present, and only the story scope can use the frequencyCappingV2 list.
     */
    public boolean checkFrequencyTemplate(JsonObject mediaTemplate) {
        int storyId = mediaTemplate.get("storyId").getAsInt();
        int destinationId = mediaTemplate.get("destinationId").getAsInt();
        int zoneId = mediaTemplate.get("zoneId").getAsInt();

        JsonObject frequencyCapping = getOptionalObject(mediaTemplate, "frequencyCapping");
        JsonArray frequencyCappingV2 = getOptionalArray(mediaTemplate, "frequencyCappingV2");
        JsonObject destFrequencyCapping = getOptionalObject(mediaTemplate, "destinationFrequencyCapping");
        JsonObject zoneFrequencyCapping = getOptionalObject(mediaTemplate, "zoneFrequencyCapping");

        JsonObject freq = getFrequency();

        return checkLimit(freq, "story", storyId, frequencyCapping, frequencyCappingV2)
                && checkLimit(freq, "destination", destinationId, destFrequencyCapping, null)
                && checkLimit(freq, "zone", zoneId, zoneFrequencyCapping, null);
    }

    /**
     * A cap blocks once the stored count for its event reaches its value: value 3 with 3 stored
     * clicks returns false, and with 2 it returns true. A given cappingV2 replaces capping
     * entirely, and every object rule in it must pass. An id with no unexpired item always passes.
     */
    private boolean checkLimit(JsonObject freq, String scope, int id, JsonObject capping, JsonArray cappingV2) {
        FenvalorSdk.logger.debug("freq cached %s", freq);

        if (cappingV2 != null && cappingV2.isJsonArray()) {
            JsonObject scopeFreq = freq.getAsJsonObject(scope);
            if (scopeFreq == null || !scopeFreq.has(String.valueOf(id))) {
                return true;
            }

            JsonObject item = scopeFreq.getAsJsonObject(String.valueOf(id));
            for (JsonElement ce : cappingV2) {
                if (!ce.isJsonObject()) {
                    continue;
                }

                JsonObject c = ce.getAsJsonObject();
                String event = c.has("event") ? c.get("event").getAsString() : "";
                int setupValue = c.has("value") ? c.get("value").getAsInt() : 0;
                // An event that has no count in the item counts as 0.
                int current = item.has(event) ? item.get(event).getAsInt() : 0;
                if (current >= setupValue) {
                    FenvalorSdk.logger.debug("Frequency V2 limit reached in %s: setup=%s, cached=%s", scope, setupValue, current);
                    return false;
                }
            }
            return true;
        }

        if (capping != null && capping.has("value")) {
            JsonObject scopeFreq = freq.getAsJsonObject(scope);
            if (scopeFreq == null || !scopeFreq.has(String.valueOf(id))) {
                return true;
            }

            JsonObject item = scopeFreq.getAsJsonObject(String.valueOf(id));
            String event = capping.has("event") ? capping.get("event").getAsString() : "";
            int setupValue = capping.has("value") ? capping.get("value").getAsInt() : 0;
            int current = item.has(event) ? item.get(event).getAsInt() : 0;
            if (current >= setupValue) {
                FenvalorSdk.logger.debug("Frequency limit reached in %s: setup=%s, cached=%s", scope, setupValue, current);
                return false;
            }
        }

        return true;
    }

    private JsonObject getOptionalObject(JsonObject parent, String key) {
        // An absent key and an explicit JSON null both give null, so the caller sees no cap.
        return parent.has(key) && !parent.get(key).isJsonNull() ? parent.getAsJsonObject(key) : null;
    }

    private JsonArray getOptionalArray(JsonObject parent, String key) {
        // Returns null unless the value is a JSON array, so a non-array frequencyCappingV2 falls
        // back to frequencyCapping.
        return parent.has(key) && parent.get(key).isJsonArray() ? parent.getAsJsonArray(key) : null;
    }
}
