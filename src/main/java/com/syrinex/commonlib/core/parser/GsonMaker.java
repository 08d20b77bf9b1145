/*
 * Shares one default Gson across the process, for turning objects into JSON text and for reading
 * text or objects as a JsonObject. createJsonObject(Object) throws when the object does not
 * serialize to a JSON object.
 */
package com.syrinex.commonlib.core.parser;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class GsonMaker {

    private static final GsonMaker sInstance = new GsonMaker();

    public static GsonMaker getInstance() {
        return sInstance;
    }

    private final Gson gson = new Gson();

    private GsonMaker() { }

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public JsonObject createJsonObject(String json) {
        return gson.fromJson(json, JsonObject.class);
    }

    public JsonObject createJsonObject(Object src) {
        return gson.toJsonTree(src).getAsJsonObject();
    }
}
