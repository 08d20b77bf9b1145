/*
 * Adapts a Retrofit Callback. Any answer first has ApiRequestCopy delete the entry keyed by this
 * callback's hashCode, which is also what getId returns. A 2xx answer reaches onSuccess with its
 * body; any other answer goes to onFailure as an HttpException, and onFailure is left to the
 * subclass.
 */
package com.syrinex.commonlib.core.net.response;

import android.content.Context;

import com.syrinex.commonlib.core.net.request.ApiRequestCopy;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class ApiResponseCallback<T> implements Callback<T> {

    private final Context context;

    /** @param context the Activity that shows the progress; may be null */
    public ApiResponseCallback(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getId() {
        return hashCode();
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        ApiRequestCopy.get().delete(hashCode());
        if (response.isSuccessful())
            onSuccess(response.body());
        else
            onFailure(call, new HttpException(response));
    }

    public abstract void onSuccess(T response);
}
