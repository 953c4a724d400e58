/*
 * Handles FCM data messages by mapping the payload's "action" string to an internal code and then
 * dispatching on that code. Sync confirms receipt and requests a message sync. Delete-all clears
 * the local message table. Delete starts a message-deletion request. Info shows a notification. An
 * unknown action maps to -1, matches no case and does nothing. Any exception while handling is
 * logged, not rethrown. A refreshed token is forwarded to the server.
 */
package com.privodex.listeners;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import br.com.telein.androidframework.dao.WebServiceTask;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.privodex.Ws.WebServiceTelein;
import com.privodex.dao.MensagemDao;
import com.privodex.tools.Common;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These are the values expected in the "action" field of the data payload. Each one has an int
     * code below that the second switch dispatches on.
     */
    private static final String ACTION_SYNC_MESSAGES = "send-to-sync-messages";
    private static final String ACTION_DELETE_MESSAGE = "delete-message";
    private static final String ACTION_DELETE_ALL_MESSAGES = "delete-all-messages";
    private static final String ACTION_INFO_MESSAGE = "info-message";
    private static final int SYNC_MESSAGES = 0;
    private static final int DELETE_MESSAGE = 1;
    private static final int DELETE_ALL_MESSAGES = 2;
    private static final int INFO_MESSAGE = 3;
    private final String LOG_TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map, such as notification-only ones, are ignored.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String action = data.get("action");
            if (!TextUtils.isEmpty(action)) {
                try {
                    // Converts the string to a digit string and then to an int. For example,
                    // "delete-message" becomes "1", which matches DELETE_MESSAGE, and "abc"
                    // becomes "-1", which matches nothing.
                    switch (action) {
                        case ACTION_SYNC_MESSAGES:
                            action = "" + SYNC_MESSAGES;
                            break;
                        case ACTION_DELETE_MESSAGE:
                            action = "" + DELETE_MESSAGE;
                            break;
                        case ACTION_DELETE_ALL_MESSAGES:
                            action = "" + DELETE_ALL_MESSAGES;
                            break;
                        case ACTION_INFO_MESSAGE:
                            action = "" + INFO_MESSAGE;
                            break;
                        default:
                            action = "-1";
                            break;
                    }

                    // parseInt cannot fail here, because every branch above assigns a digit
                    // string.
                    switch (Integer.parseInt(action)) {
                        // Confirma o recebimento e sincroniza as mensagens com o servidor
                        case SYNC_MESSAGES:
                            // If the payload has no "id_confirmacao", null is put into the extras
                            // under the CODE key.
                            String idConfirmacao = data.get("id_confirmacao");
                            Bundle extras = new Bundle();
                            extras.putString("com.privodex.Ws.extra.CODE", idConfirmacao);
                            // The confirmation is started before the sync request, and both go
                            // through WebServiceTelein.
                            WebServiceTask.start(getApplicationContext(), Common.ACTION_CONFIRM_MESSAGE, WebServiceTelein.getInstance(), null, extras);
                            WebServiceTask.start(getApplicationContext(), Common.ACTION_SYNC_MESSAGES, WebServiceTelein.getInstance(), null, null);
                            break;

                        // Apaga todas as mensagens locais
                        case DELETE_ALL_MESSAGES:
                            // The DAO is opened only for deleteAll and then closed.
                            MensagemDao mensagemDao = new MensagemDao().open();
                            mensagemDao.deleteAll();
                            mensagemDao.close();
                            break;

                        case DELETE_MESSAGE:
                            // No extras are passed, so no message id from the payload reaches this
                            // request.
                            WebServiceTask.start(getApplicationContext(), Common.ACTION_DELETE_MESSAGES, WebServiceTelein.getInstance(), null, null);
                            break;

                        // Apenas mostra uma notificação com título e mensagem
                        case INFO_MESSAGE:
                            // A new random int is drawn for each message and passed as the fourth
                            // argument of sendNotification.
                            Random random = new Random();
                            String titulo = data.get("titulo");
                            String msg = data.get("msg");
                            Common.sendNotification(this, titulo, msg, random.nextInt(), null);
                            break;
                    }
                } catch (Exception e) {
                    // This catches parse, DAO and service-start failures alike, so one bad message
                    // is logged and does not escape onMessageReceived.
                    Log.e(LOG_TAG, "Erro no tratamento da mensagem do FCM", e);
                }
            }

        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // After the superclass call, the new token goes to sendTokenToServer with the application
        // context.
        super.onNewToken(refreshedToken);
        Common.sendTokenToServer(getApplicationContext(), refreshedToken);
    }
}
