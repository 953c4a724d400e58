// Stand-in for the library class br.com.telein.androidframework.dao.WebServiceTask, written for this project.
package br.com.telein.androidframework.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.telein.androidframework.net.Connection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one WebService action on a background thread with a new Connection and hands the result
 * (msg.what = action) to the listener on the main thread, unless the task was cancelled. When the
 * action throws, the listener gets a failure Message (arg1 0); when it returns null, the listener
 * is not called.
 */
public class WebServiceTask {

    public interface ResultListener {
        void onFinish(@NonNull Message msg);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private volatile boolean mCancelled;

    public static WebServiceTask start(Context context, int action, WebService service,
                                       @Nullable ResultListener listener, @Nullable Bundle extras) {
        WebServiceTask task = new WebServiceTask();
        EXECUTOR.execute(() -> {
            Message msg;
            try {
                msg = service.run(context, new Connection(), action, extras);
                if (msg == null) {
                    return;
                }
            } catch (Exception e) {
                Log.e("WebServiceTask", "Action " + action + " failed", e);
                msg = Message.obtain();
                msg.arg1 = 0;
            }
            msg.what = action;
            if (listener != null && !task.mCancelled) {
                final Message result = msg;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!task.mCancelled) {
                        listener.onFinish(result);
                    }
                });
            }
        });
        return task;
    }

    /** The listener will not be called; the action itself runs to its end. */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
