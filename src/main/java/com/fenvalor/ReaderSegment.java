/*
 * Maps a reader segment record to and from JSON with Gson. The SerializedName annotations fix the
 * JSON keys to customerId, segmentName and totalReadToday. toString returns the same
 * pretty-printed JSON as toJsonString, so log output spans several lines.
 */
package com.fenvalor;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class ReaderSegment {

    @SerializedName("customerId")
    private String customerId;
    @SerializedName("segmentName")
    private String segmentName;
    @SerializedName("totalReadToday")
    private int totalReadToday;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public int getTotalReadToday() {
        return totalReadToday;
    }

    public void setTotalReadToday(int totalReadToday) {
        this.totalReadToday = totalReadToday;
    }

    public String toJsonString() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }
    
    @NonNull
    @Override
    public String toString() {
        return toJsonString();
    }

    public static ReaderSegment fromJson(JsonObject data) {
        Gson gson = new Gson();
        // The JsonObject is turned into text and parsed again; a null argument throws before Gson
        // is called.
        return gson.fromJson(data.toString(), ReaderSegment.class);
    }
}
