/*
 * Keeps one progress dialog, tied to the latest context, and a set of running call ids.
 * resetProgress must come before startProgress, because show does nothing while no dialog exists.
 * Removing the last id, or calling finishProgress, clears all ids and posts the dismissal to the
 * main looper.
 */
package com.syrinex.commonlib.core.net.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.syrinex.commonlib.core.utils.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The progress dialog shown over the caller's Activity while its calls run.
 */
public class ApiProgress {

    private static final ApiProgress sInstance = new ApiProgress();

    public static ApiProgress get() {
        return sInstance;
    }

    /**
     * Ids of calls that still want the dialog; when the last one is removed, the dialog closes.
     */
    private final Set<Integer> runningIds = new HashSet<>();
    private ProgressDialog dialog;
    private Context context;

    private ApiProgress() { }

    public void resetProgress(Context context) {
        // The same context keeps its dialog, so repeated calls from one Activity reuse it instead
        // of stacking dialogs.
        if (dialog != null && this.context == context)
            return;
        // A showing dialog from another context is closed before it is replaced, so it is not left
        // up with no reference to dismiss it.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        this.context = context;
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void startProgress() {
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    public synchronized void addRunningId(int id) {
        runningIds.add(id);
    }

    public synchronized void removeRunningId(int id) {
        runningIds.remove(id);
        if (runningIds.isEmpty())
            finishProgress();
    }

    public synchronized void finishProgress() {
        // Clears every id, not only the caller's, so any call still running loses its hold on the
        // dialog too.
        runningIds.clear();
        ThreadUtils.executeInMainLooper(() -> {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        });
    }

    public static class Builder {

        public boolean useProgress = true;

        public Builder progress(boolean useProgress) {
            this.useProgress = useProgress;
            return this;
        }
    }
}
