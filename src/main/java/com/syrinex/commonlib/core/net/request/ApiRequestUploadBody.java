/*
 * Wraps a RequestBody and counts the bytes written to the network sink, reporting progress to a
 * listener on the main looper. Content type and length come unchanged from the wrapped body.
 */
package com.syrinex.commonlib.core.net.request;

import com.syrinex.commonlib.core.utils.ThreadUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ApiRequestUploadBody extends RequestBody {

    public interface OnUploadListener {
        void onProgress(long writeByte, long totalByte);
    }

    private final RequestBody delegate;
    private final OnUploadListener listener;

    ApiRequestUploadBody(RequestBody delegate, OnUploadListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The counting sink sits between the delegate's output and the real sink. The flush pushes
        // the buffered bytes through it, so all of them get counted.
        UploadSink uploadSink = new UploadSink(sink);
        BufferedSink bufferedSink = Okio.buffer(uploadSink);
        delegate.writeTo(bufferedSink);
        bufferedSink.flush();
    }

    final class UploadSink extends ForwardingSink {

        /**
         * The count starts at zero for each writeTo call, because each call creates a new
         * UploadSink.
         */
        private long byteWrite = 0L;

        UploadSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            byteWrite += byteCount;
            if (listener != null) {
                // The running total is copied into a local, because byteWrite can grow again
                // before the posted task runs. An IOException from contentLength is dropped.
                long written = byteWrite;
                ThreadUtils.executeInMainLooper(() -> {
                    try {
                        listener.onProgress(written, contentLength());
                    } catch (IOException ignore) {}
                });
            }
        }
    }
}
