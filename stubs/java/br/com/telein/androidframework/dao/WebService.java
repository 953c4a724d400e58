// Stand-in for the library class br.com.telein.androidframework.dao.WebService, written for this project.
package br.com.telein.androidframework.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.StringRes;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.net.Connection;

/**
 * A set of remote actions run by WebServiceTask. Results are Messages: arg1 1 success / 0 failure,
 * arg2 server code, data "message" (user text) and "server_response" (raw body).
 */
public abstract class WebService {

    /** Runs action on a background thread; may return null. extras may be null. */
    public abstract Message run(Context context, Connection connection, int action, Bundle extras);

    /** The text under "message", or null. */
    public static String getMessage(Message msg) {
        if (msg == null) {
            return null;
        }
        CharSequence text = msg.getData().getCharSequence("message");
        return text != null ? text.toString() : null;
    }

    protected static String getResponse(Message msg) {
        return msg != null ? msg.getData().getString("server_response") : null;
    }

    protected void setMessage(Message msg, String message) {
        msg.getData().putCharSequence("message", message);
    }

    protected String getString(@StringRes int resId, Object... args) {
        Context context = App.getContext();
        return args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }
}
