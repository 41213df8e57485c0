/*
 * Gson model of a catalog with an id and a name; fromJson turns the JsonObject back into text and
 * parses it with a fresh Gson, and missing fields stay null.
 */
package com.fenvalor.AppInbox;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class Catalog {
    private String catalog_id;
    private String catalog_name;

    public static Catalog fromJson(JsonObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json.toString(), Catalog.class);
    }

    public String getCatalogId() {
        return catalog_id;
    }

    public String getCatalogName() {
        return catalog_name;
    }
}
