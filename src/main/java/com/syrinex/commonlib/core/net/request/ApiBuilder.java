/*
 * Collects the model, callback and flags of one request through chained setters that each return
 * this, and hands them back through getters. Only useProgress starts true. The other flags start
 * false, and the model, callback, progress builder and service stay null until set.
 */
package com.syrinex.commonlib.core.net.request;

import com.syrinex.commonlib.core.net.model.ApiRequestModel;
import com.syrinex.commonlib.core.net.response.ApiResponseCallback;

/**
 * The options of one call to ApiRequest.api(ApiBuilder).
 */
public class ApiBuilder {

    private ApiRequestModel request;
    private ApiResponseCallback callback;
    private ApiProgress.Builder progressBuilder;
    /**
     * A service interface for this call alone. In the extension test, a form model sent with
     * OtherService set here reaches /other instead of the provider's /form.
     */
    private Class<?> retrofitService;
    private boolean interceptOption;
    /**
     * Starts true, so a call shows the dialog unless it is turned off. The dialog test shows that
     * a dialog still needs an Activity as the callback's context.
     */
    private boolean useProgress = true;
    /**
     * With neither this flag nor allowDuplicateCall set, a second call of a running model class is
     * never sent. This flag instead cancels the running call and sends the new one.
     */
    private boolean cancelPreviousCall;
    /**
     * Lets a second call of the same model class go out while the first is still running.
     */
    private boolean allowDuplicateCall;
    private boolean copy;

    public ApiBuilder setRequest(ApiRequestModel request) {
        this.request = request;
        return this;
    }

    public ApiBuilder setCallback(ApiResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    public ApiBuilder setProgressBuilder(ApiProgress.Builder progressBuilder) {
        this.progressBuilder = progressBuilder;
        return this;
    }

    public ApiBuilder setRetrofitService(Class<?> retrofitService) {
        this.retrofitService = retrofitService;
        return this;
    }

    public ApiBuilder setInterceptOption(boolean interceptOption) {
        this.interceptOption = interceptOption;
        return this;
    }

    public ApiBuilder setUseProgress(boolean useProgress) {
        this.useProgress = useProgress;
        return this;
    }

    public ApiBuilder setCancelPreviousCall(boolean cancelPreviousCall) {
        this.cancelPreviousCall = cancelPreviousCall;
        return this;
    }

    public ApiBuilder setAllowDuplicateCall(boolean allowDuplicateCall) {
        this.allowDuplicateCall = allowDuplicateCall;
        return this;
    }

    /** true: kept in ApiRequestCopy until answered, to be sent again by write(). */
    public ApiBuilder setCopy(boolean copy) {
        this.copy = copy;
        return this;
    }

    public ApiRequestModel getRequest() {
        return request;
    }

    public ApiResponseCallback getCallback() {
        return callback;
    }

    public ApiProgress.Builder getProgressBuilder() {
        return progressBuilder;
    }

    public Class<?> getRetrofitService() {
        return retrofitService;
    }

    public boolean isUseProgress() {
        return useProgress;
    }

    public boolean isCancelPreviousCall() {
        return cancelPreviousCall;
    }

    public boolean isAllowDuplicateCall() {
        return allowDuplicateCall;
    }

    public boolean copy() {
        return copy;
    }
}
