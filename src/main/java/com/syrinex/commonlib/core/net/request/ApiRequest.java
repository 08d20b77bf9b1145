/*
 * Turns ApiRequestModel objects into HTTP calls through Retrofit and OkHttp, and shares one static
 * Dispatcher among all clients so duplicate checks, cancellation and hiding the progress when idle
 * cover calls from every instance. api(ApiBuilder) fills in defaults, validates the builder,
 * resolves duplicate calls, can save a copy for replay, and checks the global await gate before
 * switching to the main thread. execute then starts the progress and calls enqueue, which builds a
 * new OkHttpClient and Retrofit service for each call and invokes, by reflection, the service
 * method named in the model's Api.Request annotation. The response interceptor rewrites each body
 * into a JSON object with raw header, body and URL fields added. createAwait and finishAwait stop
 * requests for a while and then re-send the saved copies.
 */
package com.syrinex.commonlib.core.net.request;

import android.app.Activity;
import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.syrinex.commonlib.core.fabric.FabricLog;
import com.syrinex.commonlib.core.net.Api;
import com.syrinex.commonlib.core.net.ApiCookieManager;
import com.syrinex.commonlib.core.net.ApiHelperProvider;
import com.syrinex.commonlib.core.net.model.ApiMultiPart;
import com.syrinex.commonlib.core.net.model.ApiRequestModel;
import com.syrinex.commonlib.core.net.response.ApiResponseCallback;
import com.syrinex.commonlib.core.parser.GsonMaker;
import com.syrinex.commonlib.core.utils.L;
import com.syrinex.commonlib.core.utils.StringUtils;
import com.syrinex.commonlib.core.utils.ThreadUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Invocation;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiRequest {

    /**
     * Key a model's parameter map may carry. Outside release mode, callMethod removes it from the
     * body before sending and hands its String value to the extension's network hook.
     */
    public static final String DEBUG_REQUEST_READABLE_BODY = "RequestReadableBody";

    /**
     * Timeouts are in milliseconds: 30 s to connect, 60 s each for read and write.
     */
    private static final int TIMEOUT = 30 * 1000;
    private static final int TRANSFER_TIMEOUT = 60 * 1000;

    /**
     * A single Dispatcher is handed to every client built here, including clients from getNew
     * instances, so getRunningCall, cancelAll and the idle callback see all of their calls.
     */
    private static final Dispatcher dispatcher = new Dispatcher();
    static {
        // The counts are checked again before the shared progress is finished, so it is only
        // closed when nothing is running or queued.
        dispatcher.setIdleCallback(() -> {
            if (dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0) {
                ApiProgress.get().finishProgress();
            }
        });
    }

    /**
     * Fallback service interface, used whenever an ApiBuilder arrives without its own.
     */
    private Class<?> retrofitService;
    /**
     * Given to every client: modern TLS limited to the listed versions, plus cleartext so plain
     * http base URLs can also connect.
     */
    private final ArrayList<ConnectionSpec> connectionSpecList;

    private final ApiProgress progress;
    public ApiProgress progress() {
        return progress;
    }

    private volatile static ApiRequest sInstance;
    private ApiRequest() {
        retrofitService = ApiHelperProvider.get().createApiRetrofitServiceInterface();
        progress = ApiProgress.get();
        // If the cookie manager throws, cookieHandler stays null and createOkHttpClient builds
        // clients without a cookie jar.
        try {
            cookieHandler = ApiCookieManager.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectionSpecList = new ArrayList<>();
        connectionSpecList.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(
                        TlsVersion.TLS_1_0,
                        TlsVersion.TLS_1_1,
                        TlsVersion.TLS_1_2)
                .build());
        connectionSpecList.add(new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build());
    }

    /**
     * The null check and the construction both run under the class lock, so concurrent first
     * callers share one instance.
     */
    public static ApiRequest get() {
        synchronized (ApiRequest.class) {
            if (sInstance == null)
                sInstance = new ApiRequest();
            return sInstance;
        }
    }

    /**
     * A separate instance has its own upload listener and service, but the static dispatcher and
     * the await state stay shared.
     */
    public static ApiRequest getNew() {
        return new ApiRequest();
    }

    @Deprecated
    public void api(ApiRequestModel request, ApiResponseCallback callback) {
        api(request, callback, true);
    }

    @Deprecated
    public void apiNoneProgress(ApiRequestModel request, ApiResponseCallback callback) {
        api(request, callback, false);
    }

    /**
     * The deprecated overloads all end here. Progress defaults to on and response interception to
     * on, and the call is rebuilt as an ApiBuilder bound to this instance's service.
     */
    @Deprecated
    public void api(ApiRequestModel request, ApiResponseCallback callback, boolean useProgress) {
        api(request, callback, new ApiProgress.Builder().progress(useProgress), true);
    }

    /**
     * API 실행
     * 파라미터가 많을때 사용
     *
     * @param request 서버 요청 모델
     * @param callback 콜백
     * @param progressBuilder 프로그래스 표시 옵션 설정 클래스 객체
     */
    @Deprecated
    public void api(ApiRequestModel request, ApiResponseCallback callback, ApiProgress.Builder progressBuilder) {
        api(request, callback, progressBuilder, true);
    }

    @Deprecated
    final void api(ApiRequestModel request, ApiResponseCallback callback, ApiProgress.Builder progressBuilder, boolean isInterceptResponse) {
        api(new ApiBuilder()
        .setRequest(request)
        .setCallback(callback)
        .setProgressBuilder(progressBuilder)
        .setRetrofitService(retrofitService)
        .setInterceptOption(isInterceptResponse));
    }

    public void api(ApiBuilder builder) {
        if (builder.getRetrofitService() == null)
            builder.setRetrofitService(retrofitService);
        // A missing progress builder is derived from the builder's own useProgress flag.
        if (builder.getProgressBuilder() == null)
            builder.setProgressBuilder(new ApiProgress.Builder().progress(builder.isUseProgress()));
        if (builder.getRequest() == null)
            throw new NullPointerException("request is null(Required value)");
        if (builder.getCallback() == null)
            throw new NullPointerException("callback is null(Required value)");
        // A request counts as running when a running call's Retrofit method name equals the
        // model's annotation value. cancelPreviousCall cancels that call and continues; otherwise
        // the new call is dropped unless duplicates are allowed.
        if (isRunning(builder.getRequest().getClass())) {
            if (builder.isCancelPreviousCall()) {
                L.i("Network OkHttp - " + builder.getRequest().getClass().getName() + "'s cancelPreviousCall is " + builder.isCancelPreviousCall());
                cancel(builder.getRequest().getClass());
            } else if (!builder.isAllowDuplicateCall()) {
                L.e("Network OkHttp - " + builder.getRequest().getClass().getName() + " is already Running!");
                return;
            }
        }
        // The copy is saved before the await check, so a request rejected while awaiting is still
        // kept and is re-sent later by finishAwait.
        if (builder.copy())
            ApiRequestCopy.get().copy(builder);
        if (!await.canRunningRequest(builder.getRequest().getClass())) {
            L.e("Network OkHttp - " + builder.getRequest().getClass().getName() + " is Awaiting!");
            return;
        }
        // execute touches the progress UI, so it runs on the main thread. From other threads it is
        // posted, and api returns before the call is enqueued.
        if (ThreadUtils.isUiThread()) {
            execute(builder);
        } else
            ThreadUtils.executeInMainLooper(() -> execute(builder));
    }

    private void execute(ApiBuilder builder) {
        L.d("Network enqueue -> " + builder.getRequest().getClass().getSimpleName());
        // Progress is shown only for an Activity context; an application context, a service
        // context or null switches it off on the builder.
        Context activityContext = builder.getCallback().getContext();
        if (!(activityContext instanceof Activity)) {
            builder.getProgressBuilder().progress(false);
        }
        if (activityContext != null && builder.getProgressBuilder().useProgress) {
            // The callback id is registered before enqueueing. If no Call could be built, it is
            // removed again so it is not left behind for a call that never ran.
            progress.resetProgress(activityContext);
            progress.addRunningId(builder.getCallback().getId());
            progress.startProgress();
        }
        if (!enqueue(builder.getRequest(), builder.getCallback(), builder.getRetrofitService())) {
            progress.removeRunningId(builder.getCallback().getId());
        }
    }

    /**
     * 실행 중인 모든 api를 cancel 하고 대기 상태로 전환
     *
     * @param canRunningRequest 대기 중 실행될 수 있는 request들, 가변 파라미터, 비워두면 모든 request 거부
     */
    public static void createAwait(Class<? extends ApiRequestModel>... canRunningRequest) {
        // await is static and the allowed classes are stored on the enum constant itself, so this
        // gate applies to every instance. Running and queued calls on the shared dispatcher are
        // all cancelled.
        await = Await.Running;
        await.canRunningRequest = canRunningRequest;
        get().cancelAll();
    }

    public static void finishAwait() {
        // Once the state is Stop, writeAll passes each saved builder back through api, and none of
        // them is blocked by the gate any more.
        await = Await.Stop;
        await.canRunningRequest = null;
        ApiRequestCopy.get().writeAll();
    }

    /**
     * The listener is taken and cleared by the next client that is built, so set it right before
     * the api call it is meant for.
     */
    public ApiRequest upload(ApiRequestUploadBody.OnUploadListener listener) {
        this.uploadListener = listener;
        return this;
    }

    private Call call(ApiRequestModel requestModel, ApiResponseCallback callback, Class<?> retrofitService) {
        Call call = null;
        if (requestModel.multipart()) {
            call = callPostMultiPart(requestModel, callback, retrofitService);
        } else {
            call = callMethod(requestModel, callback, retrofitService);
        }
        return call;
    }

    /**
     * false means no Call was built (the annotation is missing, no method matches, or reflection
     * failed), and the callback is not enqueued.
     */
    private boolean enqueue(ApiRequestModel requestModel, ApiResponseCallback callback, Class<?> retrofitService) {
        Call call = call(requestModel, callback, retrofitService);
        boolean canExecute = call != null;
        if (canExecute)
            call.enqueue(callback);
        return canExecute;
    }

    private Call callMethod(ApiRequestModel requestModel, ApiResponseCallback callback, Class<?> retrofitService) {
        Map<String, Object> header = requestModel.addDefaultHeader(requestModel.createHeader());
        Map<String, Object> body = requestModel.addDefaultParameter(requestModel.createParameter());
        Api.Request api = requestModel.getClass().getAnnotation(Api.Request.class);
        if (api == null) return null;
        try {
            Object service;
            if (ApiHelperProvider.get().extension().useReleaseMode()) {
                service = createRetrofitService(callback.getId(), requestModel.baseUrl(), null, retrofitService);
            } else {
                // The debug key is removed here, so it never reaches the server as a form field.
                Object readableRequestBody = body.containsKey(DEBUG_REQUEST_READABLE_BODY) ? body.remove(DEBUG_REQUEST_READABLE_BODY) : null;
                String readableBody = readableRequestBody instanceof String ? (String) readableRequestBody : null;
                service = createRetrofitService(callback.getId(), requestModel.baseUrl(), readableBody, retrofitService);
            }
            // Methods are matched by name only. The first method with a matching name decides the
            // result: if its parameter list fits none of the shapes below, null is returned
            // without searching further.
            Method[] methods = service.getClass().getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals(api.value())) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    int parameterCount = parameterTypes.length;
                    // A single JsonObject parameter gets the model serialized by toJson, not the
                    // parameter map built above.
                    if (parameterCount == 1 && parameterTypes[0] == JsonObject.class) {
                        JsonObject jsonBody = GsonMaker.getInstance().createJsonObject(requestModel.toJson());
                        return (Call) method.invoke(service, jsonBody);
                    } else if (parameterCount == 2) {
                        // Two-parameter shapes: (Map, Map) gets body and header; (String,
                        // JsonObject) gets path() and the model's JSON; (JsonObject, Map) gets the
                        // body map as JSON plus the header.
                        if (parameterTypes[0] == Map.class && parameterTypes[1] == Map.class)
                            return (Call) method.invoke(service, body, header);
                        else if (parameterTypes[0] == String.class && parameterTypes[1] == JsonObject.class) {
                            JsonObject jsonBody = GsonMaker.getInstance().createJsonObject(requestModel.toJson());
                            return (Call) method.invoke(service, requestModel.path(), jsonBody);
                        } else if (parameterTypes[0] == JsonObject.class && parameterTypes[1] == Map.class) {
                            JsonObject jsonBody = GsonMaker.getInstance().createJsonObject(body);
                            return (Call) method.invoke(service, jsonBody, header);
                        }
                    } else if (parameterCount == 3) {
                        // Three-parameter shapes put path() first. For example, foo(String,
                        // JsonObject, Map) receives path(), the body map converted to a
                        // JsonObject, and the header map.
                        if (parameterTypes[0] == String.class && parameterTypes[1] == Map.class && parameterTypes[2] == Map.class)
                            return (Call) method.invoke(service, requestModel.path(), body, header);
                        else if (parameterTypes[0] == String.class && parameterTypes[1] == JsonObject.class && parameterTypes[2] == Map.class) {
                            JsonObject jsonBody = GsonMaker.getInstance().createJsonObject(body);
                            return (Call) method.invoke(service, requestModel.path(), jsonBody, header);
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            // Reflection and service-creation failures are printed and reported through FabricLog,
            // and the method returns null.
            e.printStackTrace();
            FabricLog.logException(e);
        }
        return null;
    }

    private Call callPostMultiPart(ApiRequestModel requestModel, ApiResponseCallback callback, Class<?> retrofitService) {
        // Multipart calls never pass a readable body to the extension hook. The service method is
        // looked up by its exact signature (a single RequestBody), and a model without the
        // annotation lands in the catch block and yields null.
        MultipartBody body = addMultiPartRequest(requestModel.addDefaultParameter(requestModel.createParameter()));
        try {
            Api.Request api = requestModel.getClass().getAnnotation(Api.Request.class);
            Object service = createRetrofitService(callback.getId(), requestModel.baseUrl(), null, retrofitService);
            return (Call) service.getClass().getDeclaredMethod(api.value(), RequestBody.class).invoke(service, body);
        } catch (Exception e) {
            e.printStackTrace();
            FabricLog.logException(e);
            return null;
        }
    }

    private boolean isRunning(Class<? extends ApiRequestModel> requestModelClass) {
        try {
            okhttp3.Call call = getRunningCall(requestModelClass);
            if (call != null)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private okhttp3.Call getRunningCall(Class<? extends ApiRequestModel> requestModelClass) {
        // Quick exit: with no running calls there is nothing to match.
        if (ApiRequest.dispatcher.runningCallsCount() == 0)
            return null;
        Api.Request api = requestModelClass.getAnnotation(Api.Request.class);
        // A class without the annotation is compared against "", which no Java method name equals,
        // so it never counts as running.
        String method = api != null ? api.value() : "";
        for (okhttp3.Call call : ApiRequest.dispatcher.runningCalls()) {
            // Retrofit tags each request with an Invocation holding the interface method. Only
            // running calls are scanned, queued ones are not, and the first match is returned.
            Invocation invocation = call.request().tag(Invocation.class);
            if (invocation != null && StringUtils.equals(method, invocation.method().getName())) {
                L.e("Network cancel -> " + method);
                return call;
            }
        }
        return null;
    }

    /**
     * Cancels only the first running call that matches; queued calls for the same method are left
     * alone.
     */
    public void cancel(Class<? extends ApiRequestModel> requestModelClass) {
        try {
            okhttp3.Call call = getRunningCall(requestModelClass);
            if (call != null && !call.isCanceled())
                call.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels running and queued calls on the shared dispatcher, including those started by other
     * instances.
     */
    public void cancelAll() {
        ApiRequest.dispatcher.cancelAll();
    }

    private ApiCookieManager cookieHandler;
    public ApiCookieManager cookieHandler() {
        return cookieHandler;
    }

    /**
     * The cast is unchecked; callers treat the result as an instance of retrofitService.
     */
    private <T> T createRetrofitService(int callbackId, String baseUrl, String readableRequestBody, Class<?> retrofitService) {
        OkHttpClient httpClient = createOkHttpClient(callbackId, baseUrl, readableRequestBody);
        return (T) createRetrofit(httpClient, baseUrl).create(retrofitService);
    }

    private OkHttpClient createOkHttpClient(int callbackId, String baseUrl, String readableRequestBody) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (cookieHandler != null)
            builder.cookieJar(cookieHandler);
        // The shared dispatcher is what makes isRunning, cancel and the idle callback work across
        // these per-call clients.
        builder.dispatcher(dispatcher);
        builder.connectionSpecs(connectionSpecList);
        builder.connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(TRANSFER_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(TRANSFER_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.addInterceptor(createInterceptor());
        // createUploadInterceptor clears uploadListener, so only the first client built after
        // upload() reports progress.
        if (uploadListener != null) builder.addNetworkInterceptor(createUploadInterceptor());
        // 확장에서 별도 설정하지 않으면 플랫폼 기본 인증서/호스트 검증 사용
        ApiHelperProvider.get().extension().handleNetworkRequest(builder, callbackId, baseUrl, readableRequestBody);
        // The extension hook runs after every default above is set, so whatever it changes on the
        // builder takes effect.
        return builder.build();
    }

    private Interceptor createInterceptor() {
        return chain -> {
            Request request = chain.request();
            // body().string() consumes the original body, so a new body with the same content type
            // is built below from the rewritten string.
            Response originalResponse = chain.proceed(request);
            String requestUrl = request.url().toString();

            // A top-level array loses its outer brackets: "[{"a":1}]" becomes "{"a":1}" before any
            // JSON handling.
            String responseString = substringWithoutArrayCharacter(originalResponse.body().string());

            /*
            1. addDefaultResponse : 응답을 조작하지 않을 경우 무조건 사용
            2. addHeaderBodyReplaceResponse : {"header":{}, "body":{}}을 일치 시킬 경우 응답 필드 변경후 사용
            * */
            if (ApiHelperProvider.get().isDefaultResponseInterceptor()) {
                // Default mode adds the raw fields to the body as it is. The other mode first
                // flattens its header and body objects.
                responseString = addDefaultResponse(originalResponse.headers().toString(), responseString, responseString, requestUrl);
            } else {
                responseString = addHeaderBodyReplaceResponse(originalResponse.headers().toString(), responseString, requestUrl);
            }
            return originalResponse.newBuilder()
                    .body(ResponseBody.create(originalResponse.body().contentType(), responseString))
                    .build();
        };
    }

    private Interceptor createUploadInterceptor() {
        // The listener is read and the field cleared when the client is built, so each interceptor
        // keeps its own listener.
        ApiRequestUploadBody.OnUploadListener listener = uploadListener;
        uploadListener = null;
        return chain -> {
            Request original = chain.request();
            // As a network interceptor, the wrapper sees the body as it is written to the
            // connection, which is where UploadSink counts bytes.
            Request request = original.newBuilder()
                    .method(original.method(), new ApiRequestUploadBody(original.body(), listener))
                    .build();
            return chain.proceed(request);
        };
    }

    private Retrofit createRetrofit(OkHttpClient httpClient, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder()
                        .setLenient()   // when response json is wrong parsable structure. e.g) "{"a", "b"}" or "{"a"; 1}" or "{"a": }"
                        .create())
                )
                .client(httpClient)
                .build();
    }

    @Deprecated
    private Map<String, Object> addDefaultHeader(Map<String, Object> header) {
        header.put("User-Agent", ApiHelperProvider.get().createApiUserAgentHeader());
        header.put("Content-Type"    , "application/x-www-form-urlencoded; charset=UTF-8");
        return header;
    }

    @Deprecated
    private Map<String, Object> addDefaultRequest(Map<String, Object> requestMap) {
        requestMap.put("isNoFrame", "Y");
        requestMap.put("responseContentType", "json");
        requestMap.put("", "");
        return requestMap;
    }

    /**
     * Only Strings, ApiMultiPart values and ApiMultiPart items inside an ArrayList become parts;
     * other value types are skipped. String parts use the map key as the field name, while
     * ApiMultiPart supplies its own name.
     */
    private MultipartBody addMultiPartRequest(Map<String, Object> requestMap) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        for (String key : requestMap.keySet()) {
            Object data = requestMap.get(key);
            if (data instanceof ArrayList) {
                //ApiMultiPart Array
                for (Object object : (ArrayList) data) {
                    if (object instanceof ApiMultiPart) {
                        addMultiPartRequest(builder, (ApiMultiPart) object);
                    }
                }
            } else if (data instanceof ApiMultiPart) {
                //ApiMultiPart 데이터만 처리
                addMultiPartRequest(builder, (ApiMultiPart) data);
            } else if (data instanceof String) {
                addMultiPartRequest(builder, key, (String) data);
            }
        }
        return builder.build();

    }

    private void addMultiPartRequest(MultipartBody.Builder builder, String key, String data) {
        // Empty keys or values are skipped, so empty strings are never sent as form fields.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(data))
            return;
        builder.addFormDataPart(key, data);
    }

    private void addMultiPartRequest(MultipartBody.Builder builder, ApiMultiPart multipart) {
        if (multipart == null)
            return;

        RequestBody fileBody = RequestBody.create(MediaType.parse(multipart.mediaType), multipart.fileData);
        builder.addFormDataPart(multipart.name, multipart.fileName, fileBody);
    }

    /**
     * Example: {"header":{"code":"0"},"body":{"name":"a"}} has the last brace cut from the header
     * text and the first brace cut from the body text, joined with a comma into
     * {"code":"0","name":"a"}.
     */
    private String addHeaderBodyReplaceResponse(String headers, String response, String requestUrl) {
        JSONObject json = null;
        try {
            json = new JSONObject(response);

            String headerJsonString = "";
            String bodyJsonString   = "";
            // getJSONObject throws when "header" or "body" is not an object; the catch then sets
            // json to null. An empty object counts as absent.
            if (!json.isNull("header") && json.getJSONObject("header").length() > 0) {
                headerJsonString = json.getJSONObject("header").toString();
            }

            if (!json.isNull("body") && json.getJSONObject("body").length() > 0) {
                bodyJsonString = json.getJSONObject("body").toString();
            }

            // Only a header gives the header alone, only a body gives the body alone, and neither
            // gives the whole response.
            if (StringUtils.isNotEmpty(headerJsonString)) {
                if (StringUtils.isNotEmpty(bodyJsonString)) {
                    headerJsonString = headerJsonString.substring(0, headerJsonString.length() - 1) + "," + bodyJsonString.substring(1);
                    json = new JSONObject(headerJsonString);
                } else
                    json = new JSONObject(headerJsonString);
            } else if (StringUtils.isNotEmpty(bodyJsonString)) {
                json = new JSONObject(bodyJsonString);
            } else
                json = new JSONObject(response);
        } catch (JSONException e) {
            // On a parse failure the original response is passed on, and addDefaultResponse will
            // then fall back to rawContent.
            json = null;
        }

        return addDefaultResponse(headers, json != null ? json.toString() : response, response, requestUrl);
    }

    /**
     * rawHeader, rawJson, rawUrl 첨가
     * {"statusCode":"000", "message":"", "body":""} -> {"statusCode":"000", "message":"", "body":"", "rawHeader":"", "rawJson":"", "rawUrl":""}
     *
     * @param headers 응답 헤더 정보
     * @param json 응답 body 중 body field, 없으면 body 전체
     * @param response 응답 body
     * @param requestUrl 요청 url
     * @return 필드가 첨가된 json, json 파싱 실패시 rawContent 만 담은 json
     */
    private String addDefaultResponse(String headers, String json, String response, String requestUrl) {
        // rawJson always holds the response as it was received (after the bracket stripping), even
        // when json is the flattened form. For example, a body of plain OK becomes
        // {"rawContent":"OK"}.
        JSONObject obj;
        try {
            obj = new JSONObject(json);
            obj.put("rawHeader", headers);
            obj.put("rawJson", response);
            obj.put("rawUrl", requestUrl);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                obj = new JSONObject();
                obj.put("rawContent", response);
                json = obj.toString();
            } catch (JSONException e1) {
                // If even the fallback fails, the json argument is returned unchanged.
                e1.printStackTrace();
            }
        }
        return json;
    }

    /**
     * startsWith makes indexOf("[") zero. Leading whitespace or a missing ']' leaves the text
     * untouched.
     */
    private String substringWithoutArrayCharacter(String json) {
        return json.startsWith("[") && json.contains("]") ?
                json.substring(json.indexOf("[") + 1, json.lastIndexOf("]")) : json;
    }

    /**
     * Process-wide gate; the initial Stop state lets every request through.
     */
    private static Await await = Await.Stop;

    enum Await {
        Stop,
        Running;

        /**
         * Stored on the enum constant, so it is shared everywhere; createAwait replaces it and
         * finishAwait clears it.
         */
        Class<? extends ApiRequestModel>[] canRunningRequest;
        /**
         * Matching uses class identity, so a subclass of an allowed class is still rejected while
         * Running.
         */
        boolean canRunningRequest(Class<? extends ApiRequestModel> requestClass) {
            if (this == Stop)
                return true;

            if (canRunningRequest != null) {
                for (Class<? extends ApiRequestModel> runningClass : canRunningRequest) {
                    if (requestClass == runningClass)
                        return true;
                }
            }

            return false;
        }
    }

    /**
     * Set by upload() and consumed by the next createUploadInterceptor call.
     */
    private ApiRequestUploadBody.OnUploadListener uploadListener;
}
