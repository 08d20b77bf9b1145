/*
 * Drives ApiRequest end to end against a local MockWebServer under Robolectric. Each test enqueues
 * canned answers, sends request models through ApiRequest.get() and reads what the server received
 * with take(). It then pumps the main looper with runUntil until the callback holds an outcome.
 * setUp points the shared static url at a fresh server port and installs the shared Provider with
 * its switches reset; tearDown cancels all calls before shutting the server down. The nested
 * models differ mostly in the service method their @Api.Request names, so one server and one
 * parameter set cover every argument form.
 */
package com.syrinex.commonlib.core.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.syrinex.commonlib.core.net.Api;
import com.syrinex.commonlib.core.net.ApiHelperProvider;
import com.syrinex.commonlib.core.net.model.ApiMultiPart;
import com.syrinex.commonlib.core.net.model.ApiRequestModel;
import com.syrinex.commonlib.core.net.response.ApiResponseCallback;
import com.syrinex.commonlib.core.utils.ThreadUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    interface Service {
        @FormUrlEncoded @POST("form") Call<JsonObject> form(@FieldMap Map<String, Object> body, @HeaderMap Map<String, Object> header);
        @POST("json") Call<JsonObject> json(@Body JsonObject model);
        @POST Call<JsonObject> urlJson(@Url String path, @Body JsonObject model);
        @POST("jsonHeader") Call<JsonObject> jsonHeader(@Body JsonObject body, @HeaderMap Map<String, Object> header);
        @FormUrlEncoded @POST Call<JsonObject> urlForm(@Url String path, @FieldMap Map<String, Object> body, @HeaderMap Map<String, Object> header);
        @POST Call<JsonObject> urlJsonHeader(@Url String path, @Body JsonObject body, @HeaderMap Map<String, Object> header);
        @POST("upload") Call<JsonObject> upload(@Body RequestBody body);
    }

    /**
     * Its only method shares the name form with Service but posts to /other. A request arriving at
     * /other therefore shows that the builder's service was used in place of the provider's.
     */
    interface OtherService {
        @FormUrlEncoded @POST("other") Call<JsonObject> form(@FieldMap Map<String, Object> body, @HeaderMap Map<String, Object> header);
    }

    /**
     * defaultResponse chooses between answers as sent and the merged form, and extension is
     * swapped per test. Because this instance is static and shared across tests, setUp resets
     * both.
     */
    static class Provider extends ApiHelperProvider {
        boolean defaultResponse;
        Extension extension = new Extension();

        @Override public Class<?> createApiRetrofitServiceInterface() { return Service.class; }
        @Override public String createApiUserAgentHeader() { return "test-agent"; }
        @Override public boolean isDefaultResponseInterceptor() { return defaultResponse; }
        @Override public Extension extension() { return extension; }
    }

    /**
     * Static because the models' baseUrl() reads it. setUp rewrites it for each server port, and
     * the cookie test switches its host midway.
     */
    static String url;

    /** Names no service method. */
    static class Model extends ApiRequestModel {
        /**
         * Serialized as {"name":"kim"} when the body is the model itself, as in the json and
         * urlJson rows.
         */
        String name = "kim";

        @Override public String baseUrl() { return url; }
        @Override public String path() { return "path"; }
        /**
         * The one parameter q=1 is the body of the form and urlForm calls, and of the jsonHeader
         * and urlJsonHeader calls as {"q":"1"}.
         */
        @Override public Map<String, Object> createParameter() {
            Map<String, Object> parameter = new HashMap<>();
            parameter.put("q", "1");
            return parameter;
        }
    }

    @Api.Request("form") static class FormModel extends Model { }
    @Api.Request("json") static class JsonModel extends Model { }
    @Api.Request("urlJson") static class UrlJsonModel extends Model { }
    @Api.Request("jsonHeader") static class JsonHeaderModel extends Model { }
    @Api.Request("urlForm") static class UrlFormModel extends Model { }
    @Api.Request("urlJsonHeader") static class UrlJsonHeaderModel extends Model { }
    /** Names a method of no form that callMethod knows. */
    @Api.Request("upload") static class WrongFormModel extends Model { }

    /**
     * Adds the readable-body key to the form parameters. The extension test expects this value to
     * reach handleNetworkRequest while the server still receives only q=1.
     */
    @Api.Request("form") static class DebugModel extends Model {
        @Override public Map<String, Object> createParameter() {
            Map<String, Object> parameter = super.createParameter();
            parameter.put(ApiRequest.DEBUG_REQUEST_READABLE_BODY, "readable");
            return parameter;
        }
    }

    /**
     * Mixes a text field, an empty value, a blank key, one part and a list of parts. The upload
     * test expects the empty value and the blank key to be left out. It also expects each
     * ApiMultiPart to use its own name ("more") rather than its map key ("files").
     */
    @Api.Request("upload") static class UploadModel extends Model {
        @Override public boolean multipart() { return true; }
        @Override public Map<String, Object> createParameter() {
            Map<String, Object> parameter = new HashMap<>();
            parameter.put("title", "hi");
            parameter.put("empty", "");
            parameter.put("", "nameless");
            parameter.put("file", new ApiMultiPart("file", "a.txt", "text/plain", "abc".getBytes()));
            parameter.put("files", new ArrayList<>(List.of(new ApiMultiPart("more", "b.png", "image/png", new byte[20000]))));
            return parameter;
        }
    }

    /**
     * Records the success body, the failure, and whether onSuccess ran on the main thread;
     * runUntil waits on done().
     */
    static class Callback extends ApiResponseCallback<JsonObject> {
        JsonObject body;
        Throwable error;
        boolean onMainLooper;

        Callback(Context context) { super(context); }

        @Override public void onSuccess(JsonObject response) {
            onMainLooper = ThreadUtils.isUiThread();
            body = response;
        }

        @Override public void onFailure(Call<JsonObject> call, Throwable t) { error = t; }

        boolean done() { return body != null || error != null; }
    }

    static final Provider provider = new Provider();
    final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "http://localhost:" + server.getPort() + "/";
        provider.defaultResponse = false;
        provider.extension = new ApiHelperProvider.Extension();
        ApiHelperProvider.init(provider);
    }

    @After
    public void tearDown() throws Exception {
        // Cancelling first keeps calls that never get an answer, such as the NO_RESPONSE ones,
        // from outliving this server.
        ApiRequest.get().cancelAll();
        server.shutdown();
    }

    /**
     * Callbacks are posted to the main looper, which Robolectric runs only when idled. This loop
     * therefore idles it every 5 ms until the condition holds, and fails with "timed out" after 10
     * seconds.
     */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waits up to 10 seconds for the next request the server recorded, and fails if none arrived.
     */
    RecordedRequest take() throws InterruptedException {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        return request;
    }

    static ApiBuilder builder(ApiRequestModel model, Callback callback) {
        return new ApiBuilder().setRequest(model).setCallback(callback);
    }

    /**
     * Sends one form call with a null context, so no dialog is shown, and returns its body, which
     * stays null on failure. MockWebServer serves answers in queue order, so this call receives
     * whatever was enqueued before it, and its own {} waits for a later call.
     */
    JsonObject answer(String body) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(body));
        Callback callback = new Callback(null);
        ApiRequest.get().api(builder(new FormModel(), callback));
        runUntil(callback::done);
        return callback.body;
    }

    @Test
    public void formRequestReachesServerAndItsAnswerComesMerged() throws Exception {
        // The server wraps its data as header and body. With defaultResponse false, the fields of
        // both come back flat, plus rawJson, rawUrl and rawHeader describing the exchange.
        String sent = "{\"header\":{\"statusCode\":\"000\"},\"body\":{\"id\":7}}";
        server.enqueue(new MockResponse().setBody(sent));
        Callback callback = new Callback(null);
        ApiRequest.get().api(new ApiBuilder().setRequest(new FormModel()).setCallback(callback));

        RecordedRequest request = take();
        assertEquals("/form", request.getPath());
        assertEquals("q=1", request.getBody().readUtf8());
        assertEquals("test-agent", request.getHeader("User-Agent"));
        runUntil(callback::done);
        // The callback must run on the main thread.
        assertTrue(callback.onMainLooper);
        JsonObject body = callback.body;
        assertEquals("000", body.get("statusCode").getAsString());
        assertEquals(7, body.get("id").getAsInt());
        assertEquals(sent, body.get("rawJson").getAsString());
        assertEquals(url + "form", body.get("rawUrl").getAsString());
        // Checking one header name keeps the test independent of the other headers' order and
        // values.
        assertTrue(body.get("rawHeader").getAsString().contains("Content-Length"));
    }

    @Test
    public void eachArgumentFormSendsItsBodyPathAndHeaders() throws Exception {
        // Neither call may reach the server: Model names no method, and WrongFormModel names a
        // method of an unhandled form. The final request count equal to the row count proves both
        // were dropped.
        ApiRequest.get().api(builder(new Model(), new Callback(null)));
        ApiRequest.get().api(builder(new WrongFormModel(), new Callback(null)));

        // Each row gives the model, the expected path, the expected body, and whether User-Agent
        // is sent. Only the forms with a header map carry the default User-Agent.
        Object[][] forms = {
                {new JsonModel(), "/json", "{\"name\":\"kim\"}", false},
                {new UrlJsonModel(), "/path", "{\"name\":\"kim\"}", false},
                {new JsonHeaderModel(), "/jsonHeader", "{\"q\":\"1\"}", true},
                {new UrlFormModel(), "/path", "q=1", true},
                {new UrlJsonHeaderModel(), "/path", "{\"q\":\"1\"}", true},
        };
        for (Object[] form : forms) {
            // One answer is enqueued per row, and waiting for done before the next row keeps the
            // calls from overlapping.
            server.enqueue(new MockResponse().setBody("{}"));
            Callback callback = new Callback(null);
            ApiRequest.get().api(builder((ApiRequestModel) form[0], callback));
            RecordedRequest request = take();
            assertEquals(form[1], request.getPath());
            assertEquals(form[2], request.getBody().readUtf8());
            assertEquals(form[3], "test-agent".equals(request.getHeader("User-Agent")));
            runUntil(callback::done);
        }
        assertEquals(forms.length, server.getRequestCount());
    }

    @Test
    public void answersAreNormalized() throws Exception {
        // As-sent mode keeps header and body nested, yet still adds rawUrl.
        provider.defaultResponse = true;
        JsonObject asSent = answer("{\"header\":{\"a\":1},\"body\":{\"b\":2}}");
        assertEquals(2, asSent.getAsJsonObject("body").get("b").getAsInt());
        assertEquals(url + "form", asSent.get("rawUrl").getAsString());
        provider.defaultResponse = false;
        // A top-level array still comes back as an object holding the element's field c.
        assertEquals(3, answer("[{\"c\":3}]").get("c").getAsInt());
        // Text that is not JSON comes back wrapped as rawContent alone, with no raw fields, as the
        // size of 1 checks.
        JsonObject text = answer("plain text");
        assertEquals("plain text", text.get("rawContent").getAsString());
        assertEquals(1, text.size());
        // A gzip-encoded answer must be unpacked before parsing. It is enqueued ahead of the {}
        // that answer() adds, so this call receives it.
        Buffer gzip = new Buffer();
        try (BufferedSink sink = Okio.buffer(new GzipSink(gzip))) {
            sink.writeUtf8("{\"c\":4}");
        }
        server.enqueue(new MockResponse().setBody(gzip).addHeader("Content-Encoding", "gzip"));
        assertEquals(4, answer("{}").get("c").getAsInt());
    }

    @Test
    public void multipartUploadSendsPartsAndReportsProgress() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        List<long[]> progress = new ArrayList<>();
        Callback callback = new Callback(null);
        // upload() takes a listener for bytes written and the total, and returns the request to
        // chain api on. Each report also records whether it ran on the main thread.
        ApiRequest.get()
                .upload((written, total) -> progress.add(new long[]{written, total, ThreadUtils.isUiThread() ? 1 : 0}))
                .api(builder(new UploadModel(), callback));

        RecordedRequest request = take();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        // Text fields become parts with a Content-Length; the two-byte value hi pins down the
        // exact framing.
        assertTrue(body.contains("name=\"title\"\r\nContent-Length: 2\r\n\r\nhi\r\n"));
        assertFalse(body.contains("name=\"empty\""));
        assertFalse(body.contains("nameless"));
        assertTrue(body.contains("name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\nabc"));
        assertTrue(body.contains("name=\"more\"; filename=\"b.png\"\r\nContent-Type: image/png\r\nContent-Length: 20000"));
        // Waits for the report whose written count equals the recorded body size, since reports
        // may still arrive after the callback.
        runUntil(() -> callback.done() && !progress.isEmpty() && progress.get(progress.size() - 1)[0] == request.getBodySize());
        long[] last = progress.get(progress.size() - 1);
        assertEquals(request.getBodySize(), last[1]);
        // The first report must come before the end, and the last must have run on the main
        // thread.
        assertTrue(progress.get(0)[0] < last[1]);
        assertEquals(1, last[2]);
    }

    @Test
    public void deprecatedEntryPointsSendThroughTheProvidersInterface() throws Exception {
        ApiRequest request = ApiRequest.get();
        // Four shorthand entry points, with and without a progress flag or progress builder. Each
        // must still post to /form through the provider's Service.
        List<Consumer<Callback>> entries = List.of(
                callback -> request.api(new FormModel(), callback),
                callback -> request.apiNoneProgress(new FormModel(), callback),
                callback -> request.api(new FormModel(), callback, false),
                callback -> request.api(new FormModel(), callback, new ApiProgress.Builder()));
        for (Consumer<Callback> entry : entries) {
            server.enqueue(new MockResponse().setBody("{}"));
            Callback callback = new Callback(null);
            entry.accept(callback);
            assertEquals("/form", take().getPath());
            runUntil(callback::done);
            assertNotNull(callback.body);
        }
    }

    @Test
    public void extensionHookSeesTheReadableBodyAndBuildsTheClient() throws Exception {
        Object[] seen = new Object[3];
        // Replaces the provider's extension for this test only; setUp restores a default one.
        provider.extension = new ApiHelperProvider.Extension() {
            @Override public boolean useReleaseMode() { return false; }
            @Override public void handleNetworkRequest(OkHttpClient.Builder builder, int callbackId, String baseUrl, String readableRequestBody) {
                seen[0] = callbackId;
                seen[1] = baseUrl;
                seen[2] = readableRequestBody;
                // The header added by this interceptor shows that the hook's builder is the one
                // the call's client is built from.
                builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Hook", "on").build()));
            }
        };
        server.enqueue(new MockResponse().setBody("{}"));
        Callback callback = new Callback(null);
        ApiRequest.get().api(builder(new DebugModel(), callback).setRetrofitService(OtherService.class));

        RecordedRequest request = take();
        assertEquals("/other", request.getPath());
        assertEquals("q=1", request.getBody().readUtf8());
        assertEquals("on", request.getHeader("X-Hook"));
        // The id handed to the hook equals the callback's getId, which is its hashCode.
        assertEquals(callback.getId(), seen[0]);
        assertEquals(url, seen[1]);
        assertEquals("readable", seen[2]);
        runUntil(callback::done);
        // A later call with no service set goes to the provider's Service again, so the override
        // lasted only for its own call.
        assertNotNull(answer("{}"));
        assertEquals("/form", take().getPath());
    }

    @Test
    public void progressDialogShowsOnlyOverAnActivityWhileTheCallRuns() throws Exception {
        // A fully set-up Activity, so a dialog can be shown over it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.enqueue(new MockResponse().setBody("{}"));
        Callback callback = new Callback(activity);
        ApiRequest.get().api(builder(new FormModel(), callback));
        // The dialog is expected to be showing as soon as api returns, before any answer arrives.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        runUntil(() -> callback.done() && !dialog.isShowing());

        // No dialog may appear without a context, with an application context, or with progress
        // turned off.
        List<ApiBuilder> noProgress = List.of(
                builder(new FormModel(), new Callback(null)),
                builder(new FormModel(), new Callback(activity.getApplication())),
                builder(new FormModel(), new Callback(activity)).setUseProgress(false));
        for (ApiBuilder builder : noProgress) {
            server.enqueue(new MockResponse().setBody("{}"));
            ApiRequest.get().api(builder);
            assertFalse(dialog.isShowing());
            runUntil(((Callback) builder.getCallback())::done);
        }
        // Only one dialog was ever shown, so none of these three calls showed one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A model that names no service method must not leave the dialog showing.
        ApiRequest.get().api(builder(new Model(), new Callback(activity)));
        runUntil(() -> !dialog.isShowing());
    }

    @Test
    public void duplicateCallsAreRefusedAllowedOrCancelPreviousAndCancelStopsThem() throws Exception {
        // The server accepts these three calls but never answers, so they stay running until
        // cancelled.
        for (int i = 0; i < 3; i++)
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Callback first = new Callback(null), refused = new Callback(null), allowed = new Callback(null), replacing = new Callback(null);
        ApiRequest request = ApiRequest.get();
        request.api(builder(new FormModel(), first));
        take();
        // Refused because a FormModel call is still running. It takes no request, which is why
        // only three take() calls and a count of 3 follow.
        request.api(builder(new FormModel(), refused));
        request.api(builder(new FormModel(), allowed).setAllowDuplicateCall(true));
        take();
        request.api(builder(new FormModel(), replacing).setCancelPreviousCall(true));
        take();
        // Sending with cancelPreviousCall must fail the first call.
        runUntil(() -> first.error != null);

        // Cancelling by model class must stop exactly one of the two running form calls; cancelAll
        // then stops the other.
        request.cancel(FormModel.class);
        runUntil(() -> allowed.error != null || replacing.error != null);
        assertFalse(allowed.error != null && replacing.error != null);
        request.cancelAll();
        runUntil(() -> allowed.error != null && replacing.error != null);
        assertEquals(3, server.getRequestCount());
        assertFalse(refused.done());
    }

    @Test
    public void awaitHoldsRequestsAndCopiesAreSentAgain() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        // While this wait lasts, FormModel calls still go out. A call of another model is refused,
        // unless it asks for a copy, which is kept instead.
        ApiRequest.createAwait(FormModel.class);
        Callback allowed = new Callback(null), refused = new Callback(null), kept = new Callback(null);
        ApiRequest.get().api(builder(new FormModel(), allowed));
        assertEquals("/form", take().getPath());
        runUntil(allowed::done);
        ApiRequest.get().api(builder(new JsonModel(), refused));
        ApiRequest.get().api(builder(new JsonModel(), kept).setCopy(true));
        // Ending the wait sends the kept copy; refused is never sent.
        ApiRequest.finishAwait();
        assertEquals("/json", take().getPath());
        runUntil(kept::done);
        // The answer dropped the copy, so write has nothing to send.
        assertFalse(ApiRequestCopy.get().write(kept.getId()));
        ApiRequest.finishAwait();

        // Here the call is cancelled, yet its copy survives for write to send once more.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody("{}"));
        Callback resent = new Callback(null);
        ApiRequest.get().api(builder(new JsonModel(), resent).setCopy(true));
        take();
        ApiRequest.get().cancel(JsonModel.class);
        runUntil(() -> resent.error != null);
        // write sends the copy once and then returns false, because sending removes it.
        assertTrue(ApiRequestCopy.get().write(resent.getId()));
        assertFalse(ApiRequestCopy.get().write(resent.getId()));
        assertEquals("/json", take().getPath());
        runUntil(() -> resent.body != null);
        assertFalse(refused.done());
        // Four requests: allowed, kept, the unanswered first send of resent, and its second send.
        assertEquals(4, server.getRequestCount());

        // With no class, the wait covers every model. delete drops one kept copy and clear drops
        // all, leaving write nothing to send for either.
        ApiRequest.createAwait();
        Callback deleted = new Callback(null), cleared = new Callback(null);
        ApiRequest.get().api(builder(new FormModel(), deleted).setCopy(true));
        ApiRequest.get().api(builder(new JsonModel(), cleared).setCopy(true));
        ApiRequestCopy.get().delete(deleted.getId());
        assertFalse(ApiRequestCopy.get().write(deleted.getId()));
        assertFalse(ApiRequestCopy.get().hasCopy(deleted.getId()));
        ApiRequestCopy.get().clear();
        assertFalse(ApiRequestCopy.get().write(cleared.getId()));
        ApiRequest.finishAwait();
    }

    @Test
    public void cookiesGoBackOnlyToTheirHost() throws Exception {
        // The first answer() receives this queued Set-Cookie answer, and the next call must carry
        // the cookie back.
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "session=abc"));
        answer("{}");
        take();
        answer("{}");
        assertEquals("session=abc", take().getHeader("Cookie"));
        url = "http://127.0.0.1:" + server.getPort() + "/";
        answer("{}");
        assertNull(take().getHeader("Cookie"));
    }
}
