package com.syrinex.commonlib.core.net.model;

import com.syrinex.commonlib.core.net.ApiHelperProvider;
import com.syrinex.commonlib.core.parser.GsonMaker;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's request models: a subclass names its service method with @Api.Request.
 */
public abstract class ApiRequestModel {

    /** true: createParameter() is sent as multipart/form-data. */
    public boolean multipart() {
        return false;
    }

    public Map<String, Object> createHeader() {
        return new HashMap<>();
    }

    public Map<String, Object> createParameter() {
        return new HashMap<>();
    }

    public Map<String, Object> addDefaultHeader(Map<String, Object> header) {
        header.put("User-Agent", ApiHelperProvider.get().createApiUserAgentHeader());
        return header;
    }

    public Map<String, Object> addDefaultParameter(Map<String, Object> parameter) {
        return parameter;
    }

    public abstract String baseUrl();

    /** The path handed to service methods whose first parameter is a @Url String. */
    public String path() {
        return "";
    }

    /** The model's own fields as JSON. */
    public String toJson() {
        return GsonMaker.getInstance().toJson(this);
    }
}
