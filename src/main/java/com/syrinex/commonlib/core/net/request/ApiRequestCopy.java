/*
 * Stores ApiBuilders keyed by their callback's hashCode so those requests can be sent again later,
 * for example when finishAwait calls writeAll. There is one entry per key, so copying again for
 * the same callback replaces the earlier builder. write re-submits through ApiRequest.get().api.
 */
package com.syrinex.commonlib.core.net.request;

import android.util.SparseArray;

/**
 * 서버 재요청을 위한 기존 요청 데이터 관리하는 클래스
 */
public class ApiRequestCopy {

    private static final ApiRequestCopy sInstance = new ApiRequestCopy();

    public static ApiRequestCopy get() {
        return sInstance;
    }

    private final SparseArray<ApiBuilder> copyArray = new SparseArray<>();

    private ApiRequestCopy() { }

    public void copy(ApiBuilder builder) {
        // Callbacks with equal hash codes overwrite each other's entry.
        copyArray.put(builder.getCallback().hashCode(), builder);
    }

    public void clear() {
        copyArray.clear();
    }

    public void delete(int responseCallbackHashCode) {
        copyArray.remove(responseCallbackHashCode);
    }

    private boolean isWriteAvailable(ApiBuilder builder) {
        return builder != null
                && builder.getRequest() != null
                && builder.getCallback() != null;
    }

    public boolean hasCopy(int responseCallbackHashCode) {
        ApiBuilder builder = copyArray.get(responseCallbackHashCode);
        // An entry whose copy flag was cleared does not count.
        return builder != null && builder.copy();
    }

    public boolean write(int responseCallbackHashCode) {
        return write(responseCallbackHashCode, true);
    }

    public boolean write(int responseCallbackHashCode, boolean doDeleteAtWrite) {
        ApiBuilder builder = copyArray.get(responseCallbackHashCode);
        if (!isWriteAvailable(builder)) {
            return false;
        }
        // The copy flag is cleared before api runs; otherwise api would store the builder again
        // under the same key. With doDeleteAtWrite false, api saves it again and the entry stays.
        if (doDeleteAtWrite) {
            builder.setCopy(false);
            copyArray.remove(responseCallbackHashCode);
        }
        ApiRequest.get().api(builder);
        return true;
    }

    public void writeAll() {
        // Iterates over a clone because each write removes its entry from copyArray.
        SparseArray<ApiBuilder> clone = copyArray.clone();
        for (int i = 0; i < clone.size(); i++)
            write(clone.keyAt(i));
    }
}
