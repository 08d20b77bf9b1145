/*
 * Shows an app's setup and use of the library as one test. It installs a provider that names
 * ShopApi and a user agent, and builds an Activity so progress dialogs have a host. It then sends
 * a login form, a cart JSON body with headers, and a multipart photo upload in turn. Each send
 * blocks, idling the main looper until onSuccess sets its flag or 10 seconds pass, so a refused or
 * failed call fails the test. The server address comes from the api.url system property, with a
 * local port as the default.
 */
package com.syrinex.commonlib.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.syrinex.commonlib.core.net.Api;
import com.syrinex.commonlib.core.net.ApiHelperProvider;
import com.syrinex.commonlib.core.net.model.ApiMultiPart;
import com.syrinex.commonlib.core.net.model.ApiRequestModel;
import com.syrinex.commonlib.core.net.request.ApiBuilder;
import com.syrinex.commonlib.core.net.request.ApiRequest;
import com.syrinex.commonlib.core.net.response.ApiResponseCallback;

import java.util.Map;

import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The example: an app's use of commonlib against stubs/ApiServer.java.
 * Run: mvn -B -ntp test -Dtest=Example [-Dapi.url=http://127.0.0.1:8080/]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public interface ShopApi {
        @FormUrlEncoded @POST("login")
        Call<JsonObject> login(@FieldMap Map<String, Object> body, @HeaderMap Map<String, Object> header);

        @POST("cart")
        Call<JsonObject> cart(@Body JsonObject body, @HeaderMap Map<String, Object> header);

        @POST("photo")
        Call<JsonObject> photo(@Body RequestBody body);
    }

    /**
     * Each request carries a fixed parameter map. baseUrl is read on each call, so setting api.url
     * before the run redirects all three requests.
     */
    static abstract class ShopRequest extends ApiRequestModel {
        final Map<String, Object> parameter;

        ShopRequest(Map<String, Object> parameter) { this.parameter = parameter; }

        @Override public String baseUrl() { return System.getProperty("api.url", "http://127.0.0.1:8080/"); }
        @Override public Map<String, Object> createParameter() { return parameter; }
    }

    /**
     * Names the form method, so the map is sent form-encoded.
     */
    @Api.Request("login") static class Login extends ShopRequest {
        Login() { super(Map.of("id", "kim", "password", "secret")); }
    }

    /**
     * Names a JSON method with a header map, so the parameters become the JSON body, as the
     * jsonHeader row in ApiRequestTest shows.
     */
    @Api.Request("cart") static class Cart extends ShopRequest {
        Cart() { super(Map.of("item", "tea", "count", 2)); }
    }

    /**
     * multipart true turns the map into a multipart body; the photo part takes its name from
     * ApiMultiPart, not from its map key.
     */
    @Api.Request("photo") static class Photo extends ShopRequest {
        Photo() { super(Map.of("title", "my photo", "photo", new ApiMultiPart("photo", "photo.png", "image/png", new byte[6000]))); }
        @Override public boolean multipart() { return true; }
    }

    @Test
    public void run() throws InterruptedException {
        ApiHelperProvider.init(new ApiHelperProvider() {
            @Override public Class<?> createApiRetrofitServiceInterface() { return ShopApi.class; }
            @Override public String createApiUserAgentHeader() { return "ExampleShop/1.0"; }
            @Override public boolean isDefaultResponseInterceptor() { return false; }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiRequest request = ApiRequest.get();
        send(request, new Login(), activity);
        send(request, new Cart(), activity);
        // upload() adds a listener that prints the bytes written out of the total.
        send(request.upload((written, total) -> System.out.println("upload: " + written + " of " + total + " bytes")), new Photo(), activity);
    }

    private static void send(ApiRequest request, ApiRequestModel model, Activity activity) throws InterruptedException {
        boolean[] answered = {false};
        request.api(new ApiBuilder().setRequest(model).setCallback(new ApiResponseCallback<JsonObject>(activity) {
            @Override public void onSuccess(JsonObject answer) {
                // The raw fields are removed so the printed line is shorter; rawUrl still stays.
                answer.remove("rawHeader");
                answer.remove("rawJson");
                System.out.println(model.getClass().getSimpleName() + ": " + answer);
                answered[0] = true;
            }

            // A failure only prints, leaving the flag false, so the assertion below reports that
            // no answer came.
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                System.out.println(model.getClass().getSimpleName() + " failed: " + t);
            }
        }));
        long end = System.currentTimeMillis() + 10_000;
        // Answers are delivered on the main looper, which Robolectric runs only when idled, so it
        // is pumped here every 10 ms.
        while (!answered[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(model.getClass().getSimpleName() + " got no answer", answered[0]);
    }
}
