/*
 * Gson model for a web-content response: a status flag, a webContents block holding a free-form
 * map, variant and story ids, and server details. fromJson fills it from a Gson JsonObject using
 * the @SerializedName keys. toJsonString gives pretty-printed JSON, and toString gives a
 * hand-built indented view. The fields have only getters, so their values come only from Gson.
 */
package com.fenvalor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class MediaJson {
    @SerializedName("status")
    private boolean status;
    @SerializedName("webContents")
    private WebContents webContents; 
    /**
     * A missing key leaves the int fields at 0 and status at false.
     */
    @SerializedName("variantId")
    private int variantId; 
    @SerializedName("storyId")
    private int storyId; 
    @SerializedName("serverIP")
    private String serverIP; 
    @SerializedName("serverName")
    private String serverName; 
    @SerializedName("responseTime")
    private String responseTime; 
    
    public static class WebContents {
        Map<String, Object> contents;

        public Map<String, Object> getContents() {
            return this.contents;
        }
    }
    
    public boolean isStatus() {
        return status;
    }

    public WebContents getWebContents() {
        return this.webContents;
    }

    public int getVariantId() {
        return this.variantId;
    }

    public int getStoryId() {
        return this.storyId;
    }

    public String getServerIP() {
        return this.serverIP;
    }

    public String getServerName() {
        return this.serverName;
    }

    public String getResponseTime() {
        return this.responseTime;
    }

    public String toJsonString() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("MediaJson{\n");

        stringBuilder.append("  status=").append(status).append(",\n");
        stringBuilder.append("  webContents={\n");
        // The contents block is printed only when both levels are non-null; otherwise webContents
        // shows as empty braces.
        if (webContents != null && webContents.getContents() != null) {
            stringBuilder.append("     contents={\n");
            for (Map.Entry<String, Object> entry : webContents.getContents().entrySet()) {
                stringBuilder.append("       ").append(entry.getKey()).append("=").append(entry.getValue()).append(",\n");
            }
            stringBuilder.append("     },\n");
        }
        stringBuilder.append("  },\n");
        stringBuilder.append("  variantId=").append(variantId).append(",\n");
        stringBuilder.append("  storyId=").append(storyId).append(",\n");
        stringBuilder.append("  serverIP='").append(serverIP).append("',\n");
        stringBuilder.append("  serverName='").append(serverName).append("',\n");
        stringBuilder.append("  responseTime='").append(responseTime).append("'\n");
        stringBuilder.append("}");

        return stringBuilder.toString();
    }

    public static MediaJson fromJson(JsonObject jsonObject) {
        Gson gson = new Gson();
        // Goes through the JSON text. Keys without a matching field are ignored, and fields absent
        // from the JSON keep their default values.
        return gson.fromJson(jsonObject.toString(),MediaJson.class);
    }
}
