/*
 * Client for the dialer's remote services: run maps an action code to one handler, which builds a
 * form-parameter map and sends it through the supplied Connection. The handler turns the reply
 * into an android.os.Message and often saves results through SalvarNoAparelho and the DAOs. There
 * are two groups of endpoints. Web-service replies under WS_URL are JSON and go through
 * processResponseDiscadorWeb. Exchange-host replies go through processResponseExchange (a bare
 * status code) or processResponseExchangeV2 (JSON). Each request carries a time-based hash built
 * from the local clock plus a stored server offset; on a device-authentication failure (93) the
 * handler refreshes that offset with updateTimestampDiff and calls itself once more with isTry2
 * set. Callers read arg1 (1 success, 0 failure), arg2 (the server code) and the "message" text in
 * the data Bundle; null means an EOFException ended the request or there was nothing to report.
 */
package com.privodex.Ws;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import br.com.telein.androidframework.dao.WebService;
import br.com.telein.androidframework.net.Connection;
import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.DateUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.SQLite.TeleinBD;
import com.privodex.dao.AdvertisementDao;
import com.privodex.dao.ContatoIPBXDao;
import com.privodex.dao.HistoricoDao;
import com.privodex.dao.MensagemDao;
import com.privodex.dao.TelefoneIPBXDao;
import com.privodex.models.Advertisement;
import com.privodex.models.ContatoIPBX;
import com.privodex.models.EmailIPBX;
import com.privodex.models.Historico;
import com.privodex.models.Mensagem;
import com.privodex.models.TelefoneIPBX;
import com.privodex.principal.MensagensActivity;
import com.privodex.principal.R;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance; handlers are instance methods so they can call the inherited getString
 * and getResponse helpers.
 */
public class WebServiceTelein extends WebService {

    /**
     * Bundle keys that run reads from extras; an absent key yields null, false or 0f from the
     * Bundle getters, and that value is passed on to the handler.
     */
    public static final String EXTRA_NUMBER = "com.privodex.Ws.extra.NUMBER";
    public static final String EXTRA_CALL_BACK_RECEIVED = "com.privodex.Ws.extra.CALL_BACK_RECEIVED";
    public static final String EXTRA_NOTE = "com.privodex.Ws.extra.NOTE";
    public static final String EXTRA_RATE = "com.privodex.Ws.extra.RATING";
    public static final String EXTRA_HISTORICAL = "com.privodex.Ws.extra.HISTORIES";
    public static final String EXTRA_TOKEN = "com.privodex.Ws.extra.TOKEN";
    public static final String EXTRA_LOCALIDADE = "com.privodex.Ws.extra.LOCALIDADE";
    public static final String EXTRA_CODE = "com.privodex.Ws.extra.CODE";
    public static final String EXTRA_EMAIL = "com.privodex.Ws.extra.EMAIL";
    public static final String EXTRA_AD_ID = "com.privodex.Ws.extra.AD_ID";
    public static final String EXTRA_NAME = "com.privodex.Ws.extra.NAME";

    /**
     * Passed as both timeout arguments of every request in this class, including the timestamp
     * probe.
     */
    private final int TIME_OUT = 6000;
    /**
     * Public base address; WS_URL appends the versioned path used by every web-service endpoint
     * here.
     */
    public static final String URL = "https://dialer-web.example/";
    /**
     * Host for activation, user info, dialing, call-through, contacts, history and recordings;
     * replies from it go through processResponseExchange or processResponseExchangeV2.
     */
    private static final String EXCHANGE_URL = "https://pbx-gateway.example/";
    /**
     * Status codes are kept as strings because they are compared with the raw reply or the JSON
     * "cod" value, and are converted with Integer.parseInt only when placed in Message.arg2. Which
     * codes count as success differs among the three parsers, so check the parser before relying
     * on one.
     */
    private static final String GENERIC_STATUS_OK = "200";
    private static final String GENERIC_STATUS_FAIL = "1000";
    private static final String DISCAGEM_SOLICITADA = "100";
    private static final String CONSULTA_SALDO = "105";
    private static final String SEM_CREDITOS = "104";
    private static final String SEM_DISCAGEM = "95";
    private static final String STATUS_FAIL = "999";
    private static final String FALHA_CADASTRO = "92";
    private static final String DISCONTINUED_SERVICE = "410";
    private static final String ERRO_AUTENTICACAO_DISPOSITIVO = "93";
    private static final String ERRO_CONSULTA = "94";
    private static final String ERRO_DISCAGEM = "100101";
    private static final String ERRO_PERMISSAO = "102";
    private static final String ERRO_IP_BLOQUEADO = "103";
    private static final String ACTION_UNSUPPORTED = "101";
    private static final String DADOS_INCOMPLETOS = "90";
    private static final String DADOS_INVALIDOS = "91";
    /**
     * Created lazily by getInstance and returned on every later call.
     */
    private static WebServiceTelein mService;
    /**
     * JSON key of the status code in web-service and V2 exchange replies; confirmFCMMessage also
     * uses it as the request parameter name for the message code.
     */
    private static final String WS_RESPONSE_COD = "cod";
    /**
     * JSON key of the readable text copied into the Message's "message" entry.
     */
    private final String WS_RESPONSE_MSG = "msg";
    private static final String WS_URL = URL + "v3/";

    /**
     * Private, so instances come only from getInstance.
     */
    private WebServiceTelein() {

    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static WebServiceTelein getInstance() {
        if (mService == null) {
            mService = new WebServiceTelein();
        }
        return mService;
    }

    /**
     * Dispatches one action code to its handler, always with isTry2 false so that the handler may
     * retry once after an authentication failure. Parameters come from extras under the EXTRA_
     * keys. An action with no matching case returns null. The Context is passed only to the
     * handlers that post notifications, queue downloads or open the contacts database.
     */
    @Override
    public Message run(Context context, Connection connection, int action, Bundle extras) {
        Message msg = null;
        switch (action) {
            case Common.ACTION_SYNC_MESSAGES:
                msg = syncMessages(context, connection, false);
                break;
            case Common.ACTION_NOTIFY_DAILY_CALL:
                msg = notifyDailyCall(connection, false);
                break;
            case Common.ACTION_CONFIRM_MESSAGE:
                msg = confirmFCMMessage(connection, extras.getString(EXTRA_CODE), false);
                break;
            case Common.ACTION_DELETE_MESSAGES:
                msg = syncActiveMessages(connection, false);
                break;
            case Common.ACTION_CAD_DISPOSITIVO:
                msg = sendFCMToken(connection, extras.getString(EXTRA_TOKEN), extras.getString(EXTRA_LOCALIDADE), false);
                break;
            case Common.ACTION_SYNC_ADVERTISEMENT:
                msg = syncAds(connection, false);
                break;
            case Common.ACTION_CALL_IPBX:
                msg = callIPBX(connection, extras.getString(EXTRA_NUMBER));
                break;
            case Common.ACTION_RATE_LAST_CALL:
                // A missing rating extra reads as 0.0f and is sent as "0.0".
                msg = rateIPBXCall(connection, extras.getBoolean(EXTRA_CALL_BACK_RECEIVED), extras.getFloat(EXTRA_RATE), extras.getString(EXTRA_NOTE), false);
                break;
            case Common.ACTION_GET_USER_INFO:
                msg = updateIPBX(connection, false);
                break;
            case Common.ACTION_ATIVAR_IPBX:
                msg = activeIPBX(connection, extras.getString(EXTRA_CODE), false);
                break;
            case Common.ACTION_SYNC_CONTACT:
                msg = syncIPBXContacts(connection, false);
                break;
            case Common.ACTION_SYNC_CALL_HISTORY:
                msg = syncIPBXHistory(connection, false);
                break;
            case Common.ACTION_CALLTHROUGH:
                msg = callThrough(connection, extras.getString(EXTRA_NUMBER));
                break;
            case Common.ACTION_DOWNLOAD_RECORDING:
                // The list must hold Historico objects whose recording field came from
                // syncIPBXHistory in link@interface form.
                msg = downloadIPBXHistory(context, connection, extras.<Historico>getParcelableArrayList(EXTRA_HISTORICAL), false);
                break;
            case Common.ACTION_SEND_EMAIL:
                msg = sendEmail(connection, extras.getString(EXTRA_NAME), extras.getString(EXTRA_EMAIL), extras.getString(EXTRA_NUMBER), extras.getString(EXTRA_AD_ID), false);
                break;
            case Common.ACTION_UPDATE_LAST_HISTORY:
                msg = updateRecentHistory(context);
                break;
        }

        return msg;
    }

    /**
     * Acknowledges receipt of a push message identified by code. It follows the pattern most
     * handlers share: parse the reply, and if arg2 is 93 on the first attempt, refresh the clock
     * offset and call itself once with isTry2 true. Any exception other than EOFException becomes
     * a failure Message with arg1 0.
     */
    private Message confirmFCMMessage(Connection connection, String code, boolean isTry2) {
        Map<String, String> parametersTelein = getDefaultParametersDiscadorWeb();
        parametersTelein.put(WS_RESPONSE_COD, code);
        Message msg = null;
        try {
            String response = connection.request(WS_URL + "mensagem/confirmarmsg.php", TIME_OUT, TIME_OUT, parametersTelein, false);

            msg = processResponseDiscadorWeb(response);
            // A second 93 goes back to the caller unchanged because isTry2 stops further
            // recursion.
            if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                updateTimestampDiff();
                msg = confirmFCMMessage(connection, code, true);
            }
        } catch (Exception e) {
            // An EOFException leaves msg untouched, so the caller gets null when the request
            // itself threw it.
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
            }
            Log.e("DiscadorInteligente", "Erro ao enviar confirmacao de recebimento do FCM", e);
        }
        return msg;
    }

    /**
     * Fetches messages changed since the stored sync mark, saves each one locally as unread, moves
     * the mark to the server's data_sinc and posts a notification with the count of new messages.
     */
    public Message syncMessages(Context context, Connection connection, boolean isTry2) {
        String lastSync = SalvarNoAparelho.getLastSyncMessages();
        Map<String, String> parametersTelein = getDefaultParametersDiscadorWeb();
        // ultima_sinc limits the reply to messages changed after the previous successful sync.
        parametersTelein.put("ultima_sinc", lastSync);
        parametersTelein.put("nao_excluidas", "1");
        parametersTelein.put("valida", "1");
        Message msg = null;
        try {
            String response = connection.request(WS_URL + "mensagem/mensagens.php", TIME_OUT, TIME_OUT, parametersTelein, false);

            msg = processResponseDiscadorWeb(response);
            if (msg.arg1 == 1) {
                // The reply is parsed a second time here to reach the payload fields.
                JSONObject obj = new JSONObject(getResponse(msg));
                String syncDate = obj.getString("data_sinc");
                JSONArray messageList = obj.getJSONArray("mensagens");
                MensagemDao mDao = new MensagemDao().open();
                // finally closes the DAO even when a save fails. That exception then reaches the
                // outer catch before the sync mark is stored, so the next run asks for the same
                // period again.
                try {
                    for (int i = 0; i < messageList.length(); i++) {
                        obj = messageList.getJSONObject(i);
                        Mensagem message = new Mensagem();
                        message.setId(obj.getLong("id"));
                        message.setTitulo(obj.getString("titulo"));
                        message.setCorpo(obj.getString("corpo"));
                        message.setData(obj.getString("data_alteracao"));
                        message.setVisualizado(false);
                        mDao.save(message);
                    }
                } finally {
                    mDao.close();
                }
                // Stored only after every message was saved, so a partial failure never advances
                // the mark.
                SalvarNoAparelho.storeLastSyncMessages(syncDate);

                // Example: three new messages produce the plural body for quantity 3; an empty
                // list posts nothing. The intent flags open MensagensActivity in a fresh task when
                // the notification is tapped.
                if (messageList.length() > 0) {
                    Intent it = new Intent(context, MensagensActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Common.sendNotification(context, context.getString(R.string.new_message_notification_title), context.getResources().getQuantityString(R.plurals.new_message_notification_body, messageList.length(), messageList.length()), 1, it);
                }

            } else if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                updateTimestampDiff();
                msg = syncMessages(context, connection, true);
            }
        } catch (Exception e) {
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
            }
            Log.e("DiscadorInteligente", "Erro ao sincronizar mensagens da Exemplo", e);
        }
        return msg;
    }

    private Message syncActiveMessages(Connection connection, boolean isTry2) {
        Map<String, String> parametersTelein = getDefaultParametersDiscadorWeb();
        Message msg = null;
        try {
            String response = connection.request(WS_URL + "mensagem/mensagensativas.php", TIME_OUT, TIME_OUT, parametersTelein, false);

            msg = processResponseDiscadorWeb(response);
            if (msg.arg1 == 1) {
                JSONObject obj = new JSONObject(getResponse(msg));
                // Here mensagens is an array of plain numeric IDs, read with getLong.
                JSONArray activeMessages = obj.getJSONArray("mensagens");
                Set<Long> activeMessageIds = new HashSet<>();
                for (int i = 0; i < activeMessages.length(); i++) {
                    activeMessageIds.add(activeMessages.getLong(i));
                }
                MensagemDao mDao = new MensagemDao().open();
                // Every local message whose ID is absent from the server's active list is removed.
                mDao.deleteNotIn(activeMessageIds);
                mDao.close();

            } else if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                updateTimestampDiff();
                msg = syncActiveMessages(connection, true);
            }
        } catch (Exception e) {
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
            }
            Log.e("DiscadorInteligente", "Erro ao sincronizar mensagens ativas", e);
        }
        return msg;
    }

    /**
     * Uploads the stored daily dialing statistics to the stats host and clears them on success.
     * Unlike the other handlers, it starts from a success Message, and any reply other than the
     * text "1" makes it refresh the clock offset and retry once.
     */
    public Message notifyDailyCall(Connection connection, boolean isTry2) {
        Message msg = Message.obtain();
        msg.arg1 = 1;
        String calls = SalvarNoAparelho.getEstatisticaDiscagem();
        // Removing the braces makes an empty object such as "{}" count as nothing to send; no
        // request is then made and the initial success Message is returned.
        if (!TextUtils.isEmpty(calls.replaceAll("[{}]", ""))) {
            // Uses the mobile hash key, unlike the web-service handlers.
            Map<String, String> parametersTelein = getDefaultParametersMobile();
            parametersTelein.put("estatisticas", calls);
            parametersTelein.put("v", "2");

            try {
                String response = connection.request("https://stats-api.example/mobile/notifydailycall.php", TIME_OUT, TIME_OUT, parametersTelein, true);
                if ("1".equals(response)) {
                    msg.getData().putCharSequence("message", getString(R.string.call_notified_success));
                    // Resetting to "{}" marks the statistics as sent, so they are not uploaded
                    // twice.
                    SalvarNoAparelho.storeEstatisticaDiscagem("{}");
                } else if (!isTry2) {
                    updateTimestampDiff();
                    // The retry's Message replaces msg entirely, including its text.
                    msg = notifyDailyCall(connection, true);
                } else {
                    msg.arg1 = 0;
                    msg.getData().putCharSequence("message", getString(R.string.call_notified_fail));
                }

            } catch (EOFException e) {
                // On EOFException the prepared Message goes back to the pool and the caller
                // receives null.
                msg.recycle();
                msg = null;
            } catch (IOException e) {
                // I/O problems and other failures get different user texts; both set arg1 to 0.
                Log.e("DiscadorInteligente", "Connection erro", e);
                msg.arg1 = 0;
                msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));

            } catch (Exception e) {
                Log.e("DiscadorInteligente", "Erro desconhecido", e);
                msg.arg1 = 0;
                msg.getData().putCharSequence("message", getString(R.string.erro_geral));
            }
        }
        return msg;
    }

    /**
     * Registers this device's push token, app version code and optional location with the web
     * service, then records whether registration succeeded.
     */
    private Message sendFCMToken(Connection connection, String token, String location, boolean isTry2) {
        Message msg = null;
        try {
            Map<String, String> parametersTelein = getDefaultParametersDiscadorWeb();
            // The device ID carries the AND prefix, the same form getDefaultParameters sends as
            // id.
            parametersTelein.put("dispositivo", "AND" + AndroidUtil.getDeviceId());
            parametersTelein.put("token", token);
            parametersTelein.put("versao_codigo", String.valueOf(AndroidUtil.getAppVersionCode()));
            // localidade is sent only when a location was supplied.
            if (location != null) {
                parametersTelein.put("localidade", location);
            }

            String response = connection.request(WS_URL + "dispositivo/dispositivosadd.php", TIME_OUT, TIME_OUT, parametersTelein, true);

            msg = processResponseDiscadorWeb(response);
            if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                updateTimestampDiff();
                msg = sendFCMToken(connection, token, location, true);
            } else {
                // Registration counts as done only for code 200; any other outcome, including an
                // unparsable reply, stores false. On the retry path the recursive call makes this
                // store itself.
                SalvarNoAparelho.storeDispositivoCadastrado(msg.arg2 == Integer.parseInt(GENERIC_STATUS_OK));
            }
        } catch (Exception e) {
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
            }
            Log.e("DiscadorInteligente", "Erro ao registrar token no servidor", e);
        }
        return msg;
    }

    private Message syncAds(Connection connection, boolean isTry2) {
        // Refreshes the local advertisement set at most once per calendar day, and only when
        // Common reports the ADS_TELEIN type; otherwise it returns success without a request.
        // Every non-null result carries that type under "item".
        int type = Common.getAdvertisementType();
        Message msg;
        String lastSync = SalvarNoAparelho.getLastSyncAds();
        boolean needsSync = true;
        // The first ten characters of the stored mark are compared with today's date in yyyy-MM-dd
        // form, so a mark written earlier today skips the request.
        if (!TextUtils.isEmpty(lastSync) && DateUtil.format(new Date(), "yyyy-MM-dd").equals(lastSync.substring(0, 10))) {
            needsSync = false;
        }
        if (type == Common.ADS_TELEIN && needsSync) {
            Map<String, String> parametersTelein = getDefaultParametersDiscadorWeb();
            parametersTelein.put("ativo", "1");
            // With no previous mark, ultima_sinc is left out of the request.
            if (!TextUtils.isEmpty(lastSync)) {
                parametersTelein.put("ultima_sinc", lastSync);
            }
            msg = null;

            try {
                String response = connection.request(WS_URL + "propaganda/propagandas.php", TIME_OUT, TIME_OUT, parametersTelein, false);

                msg = processResponseDiscadorWeb(response);
                if (msg.arg1 == 1) {
                    AdvertisementDao adsDao = new AdvertisementDao().open();
                    JSONObject obj;
                    try {
                        obj = new JSONObject(getResponse(msg));
                        JSONArray ads = obj.getJSONArray("propagandas");
                        for (int i = 0; i < ads.length(); i++) {
                            JSONObject item = ads.getJSONObject(i);
                            Advertisement ad = new Advertisement();
                            ad.setId(item.getString("id"));
                            // The fragment is wrapped in a body with zero margin, so it renders
                            // without the default body spacing.
                            ad.setContent("<body style='margin: 0px;'>" + item.getString("conteudo") + "</body>");
                            ad.setLink(item.getString("ad_link"));
                            ad.setName(item.getString("titulo"));
                            // contate_me equal to 1 enables the contact-me option; any other
                            // number is stored as false.
                            ad.setContactMe(item.getInt("contate_me") == 1);
                            adsDao.save(ad);
                        }

                        // After the changed ads are saved, every local ad whose ID is missing from
                        // ativas is deleted, so this array must list all active ads, not only the
                        // changed ones.
                        JSONArray activeAds = obj.getJSONArray("ativas");
                        Set<String> ids = new HashSet<>();
                        for (int i = 0; i < activeAds.length(); i++) {
                            ids.add(activeAds.getString(i));
                        }
                        adsDao.deleteNotIn(ids);
                    } finally {
                        adsDao.close();
                    }

                    // Read after the DAO is closed, and reached only when saving and pruning both
                    // succeeded.
                    SalvarNoAparelho.storeLastSyncAds(obj.getString("data_sinc"));

                } else if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                    updateTimestampDiff();
                    msg = syncAds(connection, true);
                }

            } catch (Exception e) {
                if (!(e instanceof EOFException)) {
                    msg = Message.obtain();
                    msg.arg1 = 0;
                    // Any failure here, malformed JSON included, reports the connection-timeout
                    // text.
                    msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));
                }
                Log.e("DiscadorInteligente", "Erro desconhecido", e);
            }
        } else {
            msg = Message.obtain();
            msg.arg1 = 1;
        }

        // msg is null only after an EOFException.
        if (msg != null) {
            msg.getData().putInt("item", type);
        }

        return msg;
    }

    /**
     * Asks the web service to send a contact email about advertisement adId with the customer's
     * name, email and phone; failures other than EOFException carry the contact-email error text.
     */
    private Message sendEmail(Connection connection, String name, String email, String phone, String adId, boolean isTry2) {
        Message msg = null;
        try {
            Map<String, String> parametersTelein = getDefaultParametersDiscadorWeb();
            parametersTelein.put("cliente", name);
            parametersTelein.put("email", email);
            parametersTelein.put("telefone", phone);
            parametersTelein.put("propaganda", adId);

            String response = connection.request(WS_URL + "propaganda/enviaremail.php", TIME_OUT, TIME_OUT, parametersTelein, true);

            msg = processResponseDiscadorWeb(response);
            if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                updateTimestampDiff();
                msg = sendEmail(connection, name, email, phone, adId, true);
            }
        } catch (Exception e) {
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
                msg.getData().putCharSequence("message", getString(R.string.error_contact_me_email));
            }
            Log.e("DiscadorInteligente", "Erro ao requisitar contato", e);
        }
        return msg;
    }

    /**
     * Asks the exchange to start a call to number for the activated IPBX user. It identifies
     * itself with the stored id and secret instead of the hashed default parameters, and it has no
     * clock-refresh retry.
     */
    private Message callIPBX(Connection connection, String number) {

        // Stored before the request, so the number is remembered even when the request fails.
        SalvarNoAparelho.storeLastNumberCalled(number);

        Message msg = null;
        try {
            Map<String, String> parametersExchange = new HashMap<>();
            parametersExchange.put("id", SalvarNoAparelho.getUserIPBXId());
            parametersExchange.put("secret", SalvarNoAparelho.getUserIPBXSecret());
            parametersExchange.put("numerob", number);

            String response = connection.request(EXCHANGE_URL + "originate.php", TIME_OUT, TIME_OUT, parametersExchange, false);

            // number is passed so that code 100 can put it into the dial-requested text.
            msg = processResponseExchange(response, number);

        } catch (Exception e) {
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
                msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));
            }
            Log.e("DiscadorInteligente", "Connection erro", e);
        }
        return msg;
    }

    /**
     * Registers number for a call-through with the exchange (op=add). The reply is not inspected.
     * A completed request returns null. A missing secret returns a failure Message without any
     * request, and an exception other than EOFException returns the timeout text.
     */
    private Message callThrough(Connection connection, String number) {
        Message msg = null;
        String userSecret = SalvarNoAparelho.getUserIPBXSecret();

        if (!TextUtils.isEmpty(userSecret)) {
            try {
                Map<String, String> parametersExchange = new HashMap<>();
                parametersExchange.put("id", SalvarNoAparelho.getUserIPBXId());
                parametersExchange.put("secret", userSecret);
                parametersExchange.put("numero", number);
                parametersExchange.put("op", "add");

                connection.request(EXCHANGE_URL + "v1/callthru.php", TIME_OUT, TIME_OUT, parametersExchange, false);

            } catch (Exception e) {
                if (!(e instanceof EOFException)) {
                    msg = Message.obtain();
                    msg.arg1 = 0;
                    msg.getData().putCharSequence("message", getString(R.string.msg_connection_timeout));
                }
                Log.e("DiscadorInteligente", "Connection erro", e);
            }
        } else {
            msg = Message.obtain();
            msg.arg1 = 0;
        }

        return msg;
    }

    /**
     * Sends the user's rating of the last IPBX call and marks it as rated locally when the server
     * accepts it. It needs the user-info JSON stored by updateIPBX.
     */
    private Message rateIPBXCall(Connection connection, boolean callBackReceived, float rating, String note, boolean isTry2) {
        Message msg = null;
        try {
            JSONObject obj = new JSONObject(SalvarNoAparelho.getUserInfoIPBX());
            // USUARIO_COD holds two parts joined by a hyphen: the part before it becomes ipbx and
            // the part after becomes usuario. Example: "7-42" gives ipbx 7 and usuario 42. A value
            // with no hyphen has no second part, and the resulting exception turns into the
            // failure Message below.
            String[] userCode = obj.getString("USUARIO_COD").split("[-]");
            Map<String, String> parametersTelein = getDefaultParametersDiscadorWeb();
            parametersTelein.put("retorno_recebido", callBackReceived ? "1" : "0");
            // The float is sent in Java text form; for example 4.5f becomes "4.5".
            parametersTelein.put("nota", String.valueOf(rating));
            parametersTelein.put("comentario", note);
            parametersTelein.put("ipbx", userCode[0]);
            parametersTelein.put("usuario", userCode[1]);

            String response = connection.request(WS_URL + "avaliacao/avaliacaoadd.php", TIME_OUT, TIME_OUT, parametersTelein, true);
            msg = processResponseDiscadorWeb(response);

            if (msg.arg1 == 1) {
                // Only arg1 1 (code 200 or 105) marks the call as rated.
                SalvarNoAparelho.storeLigacaoAvaliada(true);
                msg.getData().putCharSequence("message", getString(R.string.avaliacao_realizada));

            } else if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                updateTimestampDiff();
                msg = rateIPBXCall(connection, callBackReceived, rating, note, true);
            }
        } catch (Exception e) {
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
                msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));
            }
            Log.e("DiscadorInteligente", "Connection erro", e);
        }
        return msg;
    }

    /**
     * Activates the IPBX account with the given code. The exchange answers either with a known
     * status code or with the account JSON. processResponseExchange maps any unrecognized text to
     * arg1 0 and arg2 0, so that pair signals the JSON payload here.
     */
    private Message activeIPBX(Connection connection, String activationcode, boolean isTry2) {
        Message msg = null;
        try {
            Map<String, String> exchangeDefParameters = getDefaultParametersExchange();
            exchangeDefParameters.put("codigo", activationcode);
            String response = connection.request(EXCHANGE_URL + "ativar.php", TIME_OUT, TIME_OUT, exchangeDefParameters, false);
            msg = processResponseExchange(response);
            if (msg.arg1 == 0 && msg.arg2 == 0) {
                try {
                    JSONObject obj = new JSONObject(getResponse(msg));
                    SalvarNoAparelho.storeUserIPBXId(obj.getString("id"));
                    SalvarNoAparelho.storeUserIPBXSecret(obj.getString("secret"));
                    // Sets the server-side history mark to the activation time, so the first
                    // history sync asks only for calls after this moment.
                    SalvarNoAparelho.storeLastSyncIPBXHistoryFromServer(DateUtil.getTimestampAsString(true));
                    SalvarNoAparelho.storeIPBXId(obj.getString("ipbx"));
                    msg.arg1 = 1;
                    // arg1 becomes 1 only after every field was stored; a missing key sends
                    // control to the inner catch and the result stays a failure.
                    msg.getData().putCharSequence("message", getString(R.string.ativacao_exchange_ok));

                    // Loads user info right after activation. Its Message is discarded, so a
                    // failure there does not change the activation result.
                    updateIPBX(connection, isTry2);

                } catch (Exception e) {
                    // Any parse or storage error is reported as an unrecognized server reply.
                    msg.arg1 = 0;
                    msg.getData().putCharSequence("message", getString(R.string.resposta_desconhecida_servidor));
                    Log.e("DiscadorInteligente", "Resposta nao reconhecida ao ativar", e);
                }

            } else if (msg.arg1 == 0 && !isTry2 && msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO)) {
                // A 93 reply to the first attempt refreshes the clock offset and retries once.
                updateTimestampDiff();
                msg = activeIPBX(connection, activationcode, true);
            }

        } catch (Exception e) {
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
                msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));
            }
            Log.e("DiscadorInteligente", "Connection erro", e);
        }
        return msg;
    }

    /**
     * Downloads the IPBX user profile, stamps it with the local update time under
     * DATA_ATUALIZACAO, and stores it whole along with several fields the interface reads
     * separately. As in activeIPBX, arg1 0 with arg2 0 means the reply was not a status code, so
     * it is parsed as the profile JSON.
     */
    private Message updateIPBX(Connection connection, boolean isTry2) {
        Message msg = null;
        try {
            Map<String, String> exchangeDefParameters = getDefaultParametersExchange();
            exchangeDefParameters.put("usuario", SalvarNoAparelho.getUserIPBXId());
            // The stored secret is sent under the key codigo here, while the other exchange calls
            // send it as secret.
            exchangeDefParameters.put("codigo", SalvarNoAparelho.getUserIPBXSecret());
            String response = connection.request(EXCHANGE_URL + "userinfo.php", TIME_OUT, TIME_OUT, exchangeDefParameters, false);
            msg = processResponseExchange(response);
            if (msg.arg2 == 0 && msg.arg1 == 0) {
                try {
                    JSONObject obj = new JSONObject(getResponse(msg));
                    obj.put("DATA_ATUALIZACAO", DateUtil.getTimestampAsString(false));

                    SalvarNoAparelho.storeTextoBotaoIPBX(obj.getString("TEXTO_BOTAO_LIGAR"));
                    // Stored as true only when SUPORTA_AVALIACAO is exactly the string "1".
                    SalvarNoAparelho.storeSuportaAvaliacao(obj.getString("SUPORTA_AVALIACAO").equals("1"));
                    // The whole profile, added timestamp included, is kept; rateIPBXCall later
                    // reads USUARIO_COD from it.
                    SalvarNoAparelho.storeUserInfoIPBX(obj.toString());
                    SalvarNoAparelho.storeIPBXId(obj.getString("IPBX_ID"));

                    msg.arg1 = 1;

                } catch (Exception e) {
                    msg.arg1 = 0;
                    msg.getData().putCharSequence("message", getString(R.string.resposta_desconhecida_servidor));
                    Log.e("DiscadorInteligente", "Erro ao obter as informacoes do IPBX", e);
                }

            } else if (msg.arg1 == 0 && msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                updateTimestampDiff();
                msg = updateIPBX(connection, true);
            }

        } catch (IOException e) {
            // Only IOException is caught at this level; JSON and storage errors are handled by the
            // inner catch.
            if (!(e instanceof EOFException)) {
                msg = Message.obtain();
                msg.arg1 = 0;
                msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));
            }
            Log.e("DiscadorInteligente", "Connection erro", e);
        }
        return msg;
    }

    /**
     * Mirrors the exchange contact list into the local database at most once per hour; when the
     * last sync is more recent it returns success without a request.
     */
    private Message syncIPBXContacts(Connection connection, boolean isTry2) {
        Message msg;
        Date now = new Date();
        long lastSync = SalvarNoAparelho.getLastSyncIPBXContact();
        // The window is 3,600,000 ms. Example: a sync 30 minutes ago gives 1,800,000, which is not
        // greater, so the request is skipped. A stored value of 0 always passes.
        if (now.getTime() - lastSync > (3600 * 1000)) { // 1h
            Map<String, String> exchangeParameters = getDefaultParametersExchange();
            exchangeParameters.put("usuario", SalvarNoAparelho.getUserIPBXId());
            exchangeParameters.put("secret", SalvarNoAparelho.getUserIPBXSecret());
            msg = null;
            try {
                String response = connection.request(EXCHANGE_URL + "v1/contato/contatos.php", TIME_OUT, TIME_OUT, exchangeParameters, true);
                // The contacts endpoint replies in JSON, so the V2 parser decides success.
                msg = processResponseExchangeV2(response);

                if (msg.arg1 == 1) {
                    try {
                        JSONObject obj = new JSONObject(getResponse(msg));
                        JSONArray contacts = obj.getJSONArray("contatos");

                        ContatoIPBXDao dao = new ContatoIPBXDao().open();
                        msg.arg1 = 1;
                        msg.getData().putCharSequence("message", getString(R.string.ipbx_contatcs_sync_ok));
                        // Collects the ID of every contact in the reply; local contacts missing
                        // from it are deleted at the end.
                        Set<String> ids = new HashSet<>();

                        for (int i = 0; i < contacts.length(); i++) {
                            try {
                                JSONObject contact = contacts.getJSONObject(i);
                                ContatoIPBX c = new ContatoIPBX();
                                Set<TelefoneIPBX> phones = new HashSet<>();
                                Set<EmailIPBX> emails = new HashSet<>();
                                // The ID is recorded before the other fields are read, so a
                                // contact that fails later in this block is still protected from
                                // deletion.
                                ids.add(contact.getString("id"));
                                c.setId(contact.getLong("id"));
                                c.setNome(contact.getString("nome"));
                                c.setDetalhe(contact.getString("detalhes"));
                                JSONArray joNumeros = contact.getJSONArray("telefones");
                                for (int j = 0; j < joNumeros.length(); j++) {
                                    JSONObject joNumero = joNumeros.getJSONObject(j);
                                    TelefoneIPBX ti = new TelefoneIPBX();
                                    ti.setContatoId(c.getId());
                                    ti.setNumero(joNumero.getString("numero"));
                                    ti.setTipo(joNumero.getString("tipo"));
                                    phones.add(ti);
                                }
                                JSONArray emailsJA = contact.getJSONArray("emails");
                                for (int j = 0; j < emailsJA.length(); j++) {
                                    JSONObject contatoEmail = emailsJA.getJSONObject(j);
                                    EmailIPBX em = new EmailIPBX();
                                    em.setContatoId(c.getId());
                                    em.setEmail(contatoEmail.getString("email"));
                                    em.setTipo(contatoEmail.getString("tipo"));
                                    emails.add(em);
                                }
                                c.setNumeros(phones);
                                c.setEmails(emails);
                                dao.save(c);

                            } catch (Exception e) {
                                // A bad contact is skipped and only downgrades the text to partial
                                // success; arg1 stays 1.
                                msg.getData().putCharSequence("message", getString(R.string.ipbx_contatcs_sync_parcial_ok));
                                Log.e("DiscadorInteligente", "Erro em um contato na sincronizacao", e);
                            }
                        }

                        // The hour window restarts before pruning, so it is already set if
                        // deleteContactsNotIn then fails.
                        SalvarNoAparelho.storeLastSyncIPBXContact(new Date().getTime());
                        dao.deleteContactsNotIn(ids);
                        dao.close();

                    } catch (Exception e) {
                        msg.arg1 = 0;
                        // This text is used for any failure in this block.
                        msg.getData().putCharSequence("message", getString(R.string.erro_tentativa_excluir_contato));
                        Log.e("DiscadorInteligente", "Erro sincronizando os contatos", e);
                    }

                } else if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                    updateTimestampDiff();
                    msg = syncIPBXContacts(connection, true);
                }

            } catch (Exception e) {
                if (!(e instanceof EOFException)) {
                    msg = Message.obtain();
                    msg.arg1 = 0;
                    msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));
                }
                Log.e("DiscadorInteligente", "Connection erro", e);
            }
        } else {
            msg = Message.obtain();
            msg.arg1 = 1;
        }
        return msg;
    }

    /**
     * Fetches IPBX call history newer than the server-supplied mark, at most once every five
     * minutes, and saves each call locally. Recording details are attached only to calls made on
     * or after the stored recording-enable date.
     */
    private Message syncIPBXHistory(Connection connection, boolean isTry2) {
        Message msg;
        long now = System.currentTimeMillis();
        long lastSync = SalvarNoAparelho.getLastSyncIPBXHistory();
        // The window is 300,000 ms. Unlike the contacts check this uses >=, so a sync runs at
        // exactly five minutes.
        if (now - lastSync >= (5 * 60 * 1000)) { // 5min
            msg = null;
            try {
                Map<String, String> exchangeParameters = getDefaultParametersExchange();
                exchangeParameters.put("usuario", SalvarNoAparelho.getUserIPBXId());
                exchangeParameters.put("secret", SalvarNoAparelho.getUserIPBXSecret());
                exchangeParameters.put("ultima_sinc", SalvarNoAparelho.getLastSyncIPBXHistoryFromServer());
                String response = connection.request(EXCHANGE_URL + "v1/historico/historicos.php", TIME_OUT, TIME_OUT, exchangeParameters, false);
                msg = processResponseExchangeV2(response);
                if (msg.arg1 == 1) {
                    try {
                        JSONObject obj = new JSONObject(getResponse(msg));
                        JSONArray historicos = obj.getJSONArray("historicos");
                        msg.arg1 = 1;
                        msg.getData().putCharSequence("message", getString(R.string.ipbx_history_sync_ok));
                        String recorgingEnableDate = SalvarNoAparelho.getRecorgingEnableDate();
                        HistoricoDao dao = new HistoricoDao().open();
                        for (int i = 0; i < historicos.length(); i++) {
                            try {
                                JSONObject jsHistorico = historicos.getJSONObject(i);
                                Historico historico = new Historico();
                                String dataLigacao = jsHistorico.getString("data_ligacao");
                                historico.setNumero(jsHistorico.getString("numerob"));
                                historico.setData(dataLigacao);
                                historico.setDuracao(jsHistorico.getInt("duracao"));
                                historico.setTipoHistorico(Historico.TIPO_HISTORICO_IPBX);
                                historico.setTipoLigacao(jsHistorico.getInt("tipo_ligacao"));
                                // The two date strings are compared lexicographically; recording
                                // details are kept only when the enable date sorts no later than
                                // the call date.
                                if (!TextUtils.isEmpty(recorgingEnableDate) && recorgingEnableDate.compareTo(dataLigacao) <= 0) {
                                    String linkGravacao = jsHistorico.getString("link_gravacao");
                                    String interfaceHistorico = jsHistorico.getString("interface");
                                    if (!TextUtils.isEmpty(linkGravacao) && !TextUtils.isEmpty(interfaceHistorico)) {
                                        // Stored as link@interface; downloadIPBXHistory splits on
                                        // @ to get both parts back.
                                        historico.setGravacao(linkGravacao + "@" + interfaceHistorico);
                                    }
                                }
                                dao.save(historico);

                            } catch (Exception e) {
                                // A malformed entry is skipped and the text becomes partial
                                // success; arg1 stays 1.
                                msg.getData().putCharSequence("message", getString(R.string.ipbx_history_sync_parcial_ok));
                                Log.e("DiscadorInteligente", "Erro em um historico na sincronizacao", e);
                            }
                        }

                        dao.close();
                        // The local throttle time is stored before data_sinc is read. A reply
                        // without data_sinc therefore still delays the next attempt by five
                        // minutes while the server mark stays unchanged.
                        SalvarNoAparelho.storeLastSyncIPBXHistory(new Date().getTime());
                        SalvarNoAparelho.storeLastSyncIPBXHistoryFromServer(obj.getString("data_sinc"));

                    } catch (Exception e) {
                        msg.arg1 = 0;
                        msg.getData().putCharSequence("message", getString(R.string.erro_tentativa_excluir_contato));
                        Log.e("DiscadorInteligente", "Erro sincronizando historico IPBX", e);
                    }

                } else if (msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                    updateTimestampDiff();
                    msg = syncIPBXHistory(connection, true);
                }

            } catch (Exception e) {
                if (!(e instanceof EOFException)) {
                    msg = Message.obtain();
                    msg.arg1 = 0;
                    msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));
                }
                Log.e("DiscadorInteligente", "Connection erro", e);
            }
        } else {
            msg = Message.obtain();
            msg.arg1 = 1;
        }
        return msg;
    }

    /**
     * Requests download URLs for the recordings of the given calls that are not yet in the
     * recording folder, and queues each one with the system DownloadManager. Returns null when
     * nothing needs downloading, and a failure Message when the folder is unavailable or any
     * recording came back with an error.
     */
    private Message downloadIPBXHistory(Context context, Connection connection, List<Historico> historicos, boolean isTry2) {
        Message msg;
        File recordingFolder = Common.getRecordingFolder(true);
        if (recordingFolder != null) {
            msg = null;
            try {
                Map<String, String> exchangeParameters = getDefaultParametersExchange();
                Map<Long, String> fileNames = new HashMap<>();
                // Parameters are indexed by list position. Entries skipped for having no recording
                // or an existing file leave gaps, so the indices sent may be 0 and 2 only.
                for (int i = 0; i < historicos.size(); i++) {
                    Historico h = historicos.get(i);
                    if (!TextUtils.isEmpty(h.getGravacao())) {
                        String fileName = Common.getRecordingFileName(h.getNumero(), h.getTipoHistorico(), h.getData());
                        // A file with the expected name already in the folder means the recording
                        // was fetched before, so it is not requested again.
                        File recordingFile = new File(recordingFolder.getAbsolutePath() + File.separator + fileName);

                        if (!recordingFile.exists()) {
                            String[] gData = h.getGravacao().split("[@]");
                            // referencias carries the call ID so that each reply entry can be
                            // matched to its file name through fileNames.
                            exchangeParameters.put("referencias[" + i + "]", h.getId().toString());
                            exchangeParameters.put("uuids[" + i + "]", gData[0]);
                            exchangeParameters.put("interfaces[" + i + "]", gData[1]);
                            fileNames.put(h.getId(), fileName);
                        }
                    }
                }

                // Sent only when at least one recording is missing locally; otherwise msg stays
                // null.
                if (!fileNames.isEmpty()) {
                    String response = connection.request(EXCHANGE_URL + "v1/historico/gravacoes.php", TIME_OUT, TIME_OUT, exchangeParameters, true);
                    msg = processResponseExchangeV2(response);
                    if (msg.arg1 == 1) {
                        try {
                            JSONObject obj = new JSONObject(getResponse(msg));
                            JSONArray gravacoes = obj.getJSONArray("gravacoes");
                            int errosLenght = 0;
                            for (int i = 0; i < gravacoes.length(); i++) {
                                JSONObject gravacao = gravacoes.getJSONObject(i);
                                // Entries with an erro key are counted instead of downloaded; the
                                // other entries are still queued.
                                if (!gravacao.has("erro")) {
                                    String fileName = fileNames.get(gravacao.getLong("referencia"));
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(gravacao.getString("url")));
                                    request.setTitle(fileName);
                                    request.allowScanningByMediaScanner();
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    request.setDestinationUri(Uri.parse("file:///" + recordingFolder.getAbsolutePath() + File.separator + fileName));
                                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                    downloadManager.enqueue(request);
                                } else {
                                    errosLenght++;
                                }
                            }
                            // Example: two errored entries give the plural text for 2 and set arg1
                            // to 0, although the other downloads were already queued.
                            if (errosLenght > 0) {
                                msg.arg1 = 0;
                                msg.getData().putCharSequence("message", context.getResources().getQuantityString(R.plurals.error_missing_recording, errosLenght, errosLenght));
                            }
                        } catch (Exception e) {
                            Log.e("DiscadorInteligente", "Erro baixando as gravacoes", e);
                            msg.arg1 = 0;
                            msg.getData().putCharSequence("message", getString(R.string.resposta_desconhecida_servidor));
                        }
                    } else if (msg.arg1 == 0 && msg.arg2 == Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO) && !isTry2) {
                        updateTimestampDiff();
                        msg = downloadIPBXHistory(context, connection, historicos, true);
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught here; reply-parsing errors are handled inside.
                if (!(e instanceof EOFException)) {
                    msg = Message.obtain();
                    msg.arg1 = 0;
                    msg.getData().putCharSequence("message", getString(R.string.erro_connection_timeout));
                }
                Log.e("DiscadorInteligente", "Connection erro", e);
            }
        } else {
            // The recording folder is unavailable, so nothing is requested.
            msg = Message.obtain();
            msg.arg1 = 0;
            msg.getData().putCharSequence("message", getString(R.string.error_download_all_recordings));
        }
        return msg;
    }


    /**
     * Asks ConsultaNumerosWs again for carrier data on the numbers in the last seven days of call
     * history. The numbers are split into two groups and sent in comma-separated batches. The
     * answers are written into the history, the contacts database and the IPBX phone table.
     */
    private Message updateRecentHistory(Context context) {

        Message msg = Message.obtain();
        HistoricoDao historicoDao = null;
        TelefoneIPBXDao telefoneIPBXDao = null;
        try {
            historicoDao = new HistoricoDao().open();
            List<Historico> historicos = historicoDao.getHistoryFromLast7Days();
            Set<String> prefixos = SalvarNoAparelho.getPrefixosSME();
            List<String> historicoApiMais60 = new ArrayList<>();
            List<String> historicoApiMenos60 = new ArrayList<>();
            StringBuilder builderMais60 = new StringBuilder();
            StringBuilder builderMenos60 = new StringBuilder();
            Map<String, String> numerosSemOperadora = new HashMap<>();
            int countMais60 = 1;
            int countMenos60 = 1;
            // Progress lines are appended to historico.txt through Common.writeFile.
            Common.writeFile(context, "historico.txt", "Inicio iteracao do historico", null);
            for (Historico historico : historicos) {
                // Normalizes the number using the stored prefixes and the call's carrier; an empty
                // result is skipped.
                String numero = Common.getOnlyNumber(historico.getNumero(), true, false, prefixos, historico.getOperadora());
                // Calls of 60 seconds or more, and every received or missed call, go to the MAIS60
                // group; all others go to MENOS60.
                if (historico.getDuracao() >= 60 || historico.getTipoLigacao() == Historico.TIPO_LIGACAO_RECEBIDA || historico.getTipoLigacao() == Historico.TIPO_LIGACAO_PERDIDA) {
                    // The list keeps every number already queued in this run, even after its batch
                    // was sent, so each number is queried at most once per group.
                    if (!TextUtils.isEmpty(numero) && !historicoApiMais60.contains(numero)) {
                        // Each number is preceded by a comma, and substring(1) drops the first one
                        // when the batch is sent.
                        builderMais60.append(",");
                        builderMais60.append(numero);
                        countMais60++;
                        historicoApiMais60.add(numero);
                    }
                } else if (!TextUtils.isEmpty(numero) && !historicoApiMenos60.contains(numero)) {
                    builderMenos60.append(",");
                    builderMenos60.append(numero);
                    countMenos60++;
                    historicoApiMenos60.add(numero);
                }

                // Counters start at 1, so a batch goes out after 39 numbers: the 39th addition
                // raises the count to 40. The builder is then emptied and the count reset.
                if (countMais60 >= 40) {
                    String obj = ConsultaNumerosWs.consultaNumerosHistorico(builderMais60.substring(1), ConsultaNumerosWs.TipoHistorico.MAIS60);
                    // Each answer is parsed by Common.analisarRetornoServico; a later answer
                    // overwrites an earlier entry with the same key.
                    numerosSemOperadora.putAll(Common.analisarRetornoServico(obj, context));
                    builderMais60.delete(0, builderMais60.length());
                    countMais60 = 1;
                }

                if (countMenos60 >= 40) {
                    String obj = ConsultaNumerosWs.consultaNumerosHistorico(builderMenos60.substring(1), ConsultaNumerosWs.TipoHistorico.MENOS60);
                    numerosSemOperadora.putAll(Common.analisarRetornoServico(obj, context));
                    builderMenos60.delete(0, builderMenos60.length());
                    countMenos60 = 1;
                }
            }

            // Sends whatever is left after the loop; an empty builder means the last batch was
            // already sent or no number qualified.
            if (builderMais60.length() != 0) {
                String obj = ConsultaNumerosWs.consultaNumerosHistorico(builderMais60.substring(1), ConsultaNumerosWs.TipoHistorico.MAIS60);
                numerosSemOperadora.putAll(Common.analisarRetornoServico(obj, context));
            }

            if (builderMenos60.length() != 0) {
                String obj = ConsultaNumerosWs.consultaNumerosHistorico(builderMenos60.substring(1), ConsultaNumerosWs.TipoHistorico.MENOS60);
                numerosSemOperadora.putAll(Common.analisarRetornoServico(obj, context));
            }

            // The three stores are updated only when at least one number came back with data.
            if (numerosSemOperadora.size() > 0) {
                Common.writeFile(context, "historico.txt", "Atualizando Numeros - " + numerosSemOperadora.size(), null);
                telefoneIPBXDao = new TelefoneIPBXDao().open();
                historicoDao.updateHistory(numerosSemOperadora);
                new TeleinBD(context).updateContactOperator(numerosSemOperadora);
                telefoneIPBXDao.updateOperator(numerosSemOperadora);
                historicoDao.close();
                telefoneIPBXDao.close();
            }
            // Reached only when every batch and update completed.
            msg.arg1 = 1;
        } catch (Exception e) {
            Log.e("DiscadorInteligente", "Erro ao atualizar o historico dos 7 dias", e);
            msg.arg1 = 0;
            Common.writeFile(context, "historico.txt", "Erro Historico Worker", null);
        } finally {
            if (historicoDao != null) {
                historicoDao.close();
            }
            if (telefoneIPBXDao != null) {
                telefoneIPBXDao.close();
            }
        }
        return msg;
    }

    /*************************************** REQUEST ********************************************/

    private static Map<String, String> getDefaultParameters(String telefonId, String hashKey) {
        // Builds the id, login and hash fields shared by web-service and stats requests. The
        // corrected time is the local clock plus the offset saved by updateTimestampDiff, so the
        // hash matches the server's clock rather than the device's.
        long timestamp = new Date().getTime() + SalvarNoAparelho.getTimestampDiff();
        Date d = new Date(timestamp);
        String deviceId = "AND" + AndroidUtil.getDeviceId();
        // The hash is the hex SHA-1 of the timestamp text, the AND-prefixed device ID and hashKey
        // joined in that order; Hex.encodeHex turns the 20-byte digest into 40 hex characters.
        String hash = new String(Hex.encodeHex(DigestUtils.sha1(DateUtil.getTimestampAsString(d, false) + deviceId + hashKey)));

        Map<String, String> parameters = new HashMap<>();
        parameters.put("id", deviceId);
        parameters.put("login", telefonId);
        parameters.put("hash", hash);
        return parameters;
    }

    /**
     * Exchange variant: the hash covers only the fixed prefix followed by the corrected timestamp
     * text, without the device ID, though the device ID is still sent as id.
     */
    private static Map<String, String> getDefaultParametersExchange() {
        long timestamp = new Date().getTime() + SalvarNoAparelho.getTimestampDiff();
        Date d = new Date(timestamp);
        String hashFormated = "YOUR_HASH_SALT" + DateUtil.getTimestampAsString(d, false);
        String hash = new String(Hex.encodeHex(DigestUtils.sha1(hashFormated)));
        String deviceId = "AND" + AndroidUtil.getDeviceId();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("id", deviceId);
        parameters.put("login", "YOUR_APP_LOGIN");
        parameters.put("hash", hash);
        return parameters;

    }

    /**
     * Stats-host parameters; the key is used as given.
     */
    private static Map<String, String> getDefaultParametersMobile() {
        return getDefaultParameters("YOUR_APP_LOGIN", "YOUR_HASH_SALT");
    }

    /**
     * Web-service parameters; the key is first replaced by the hex SHA-512 of the same text, so
     * these hashes differ from the mobile variant.
     */
    private static Map<String, String> getDefaultParametersDiscadorWeb() {
        return getDefaultParameters("YOUR_APP_LOGIN", new String(Hex.encodeHex(DigestUtils.sha512("YOUR_HASH_SALT"))));
    }

    /**
     * Maps a plain-text exchange reply consisting of a bare status code onto a Message: arg2 holds
     * the code, arg1 is 1 only for 100, 95 and 200, and "message" gets a localized text. Any other
     * text, such as a JSON body, falls to default with arg1 and arg2 both 0, which activeIPBX and
     * updateIPBX treat as the data payload. values[0] is read only for code 100.
     */
    private Message processResponseExchange(String result, String... values) {
        Message msg = Message.obtain();
        // The raw reply is saved before parsing so that handlers can read the payload afterwards.
        msg.getData().putString("server_response", result);

        switch (result) {
            case DISCAGEM_SOLICITADA:
                msg.arg1 = 1;
                msg.arg2 = Integer.parseInt(DISCAGEM_SOLICITADA);
                msg.getData().putCharSequence("message", getString(R.string.discagem_solicitada, values[0]));
                break;
            case DADOS_INCOMPLETOS:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(DADOS_INCOMPLETOS);
                msg.getData().putCharSequence("message", getString(R.string.dados_vazios));
                break;
            case DADOS_INVALIDOS:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(DADOS_INVALIDOS);
                msg.getData().putCharSequence("message", getString(R.string.dados_invalidos));
                break;
            case FALHA_CADASTRO:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(FALHA_CADASTRO);
                msg.getData().putCharSequence("message", getString(R.string.falha_cadastro));
                break;
            // arg2 93 is the value handlers test to decide on a clock refresh and a retry.
            case ERRO_AUTENTICACAO_DISPOSITIVO:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(ERRO_AUTENTICACAO_DISPOSITIVO);
                msg.getData().putCharSequence("message", getString(R.string.erro_autenticacao_dispositivo));
                break;
            case ERRO_CONSULTA:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(ERRO_CONSULTA);
                msg.getData().putCharSequence("message", getString(R.string.erro_consulta));
                break;
            case ERRO_DISCAGEM:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(ERRO_DISCAGEM);
                msg.getData().putCharSequence("message", getString(R.string.erro_discagem));
                break;
            case ERRO_PERMISSAO:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(ERRO_PERMISSAO);
                msg.getData().putCharSequence("message", getString(R.string.erro_permissao));
                break;
            // 95 counts as success here but as failure in processResponseExchangeV2.
            case SEM_DISCAGEM:
                msg.arg1 = 1;
                msg.arg2 = Integer.parseInt(SEM_DISCAGEM);
                msg.getData().putCharSequence("message", getString(R.string.sem_discagem));
                break;
            case SEM_CREDITOS:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(SEM_CREDITOS);
                msg.getData().putCharSequence("message", getString(R.string.sem_creditos));
                break;
            // A blocked IP reuses the permission-error text.
            case ERRO_IP_BLOQUEADO:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(ERRO_IP_BLOQUEADO);
                msg.getData().putCharSequence("message", getString(R.string.erro_permissao));
                break;
            case GENERIC_STATUS_OK:
                msg.arg1 = 1;
                msg.arg2 = Integer.parseInt(GENERIC_STATUS_OK);
                msg.getData().putCharSequence("message", getString(R.string.generic_status_ok));
                break;
            case GENERIC_STATUS_FAIL:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(GENERIC_STATUS_FAIL);
                msg.getData().putCharSequence("message", getString(R.string.generic_status_fail));
                break;
            case DISCONTINUED_SERVICE:
                msg.arg1 = 0;
                msg.arg2 = Integer.parseInt(DISCONTINUED_SERVICE);
                msg.getData().putCharSequence("message", getString(R.string.error_discontinued_service));
                break;
            // Unrecognized text, JSON bodies included, ends up here.
            default:
                msg.arg1 = 0;
                msg.arg2 = 0;
                msg.getData().putCharSequence("message", getString(R.string.msg_undefined));
                break;
        }
        return msg;
    }

    /**
     * Parses a JSON exchange reply with cod and msg fields. 200 and 100 give arg1 1, and the
     * listed failure codes give 0. Any other code, a missing field or invalid JSON lands in the
     * catch, which reports an unrecognized reply.
     */
    private Message processResponseExchangeV2(String result) {
        Message msg = Message.obtain();
        msg.getData().putString("server_response", result);
        try {
            JSONObject obj = new JSONObject(result);
            String status = obj.getString(WS_RESPONSE_COD);
            switch (status) {
                case GENERIC_STATUS_OK:
                case DISCAGEM_SOLICITADA:
                    msg.arg1 = 1;
                    break;
                case DADOS_INCOMPLETOS:
                case DADOS_INVALIDOS:
                case FALHA_CADASTRO:
                case ERRO_AUTENTICACAO_DISPOSITIVO:
                case ERRO_CONSULTA:
                case SEM_DISCAGEM:
                case ERRO_DISCAGEM:
                case DISCONTINUED_SERVICE:
                case GENERIC_STATUS_FAIL:
                    msg.arg1 = 0;
                    break;
                default:
                    // Throwing sends an unknown code down the same path as malformed JSON, with
                    // arg2 left at the 0 that Message.obtain starts with.
                    throw new Exception();
            }
            // Set only for recognized codes; if msg is then missing, the catch keeps this code in
            // arg2 but marks the result as failed.
            msg.arg2 = Integer.parseInt(status);
            msg.getData().putCharSequence("message", obj.getString(WS_RESPONSE_MSG));
        } catch (Exception e) {
            msg.arg1 = 0;
            msg.getData().putCharSequence("message", getString(R.string.resposta_desconhecida_servidor));
        }

        return msg;
    }

    /**
     * Same scheme for web-service replies: 200 and 105 are success, the listed codes are failure,
     * and anything else, including invalid JSON, becomes an unrecognized reply with arg1 0.
     */
    private Message processResponseDiscadorWeb(String result) {
        Message msg = Message.obtain();
        msg.getData().putString("server_response", result);
        try {
            JSONObject obj = new JSONObject(result);
            String status = obj.getString(WS_RESPONSE_COD);
            switch (status) {
                case GENERIC_STATUS_OK:
                case CONSULTA_SALDO:
                    msg.arg1 = 1;

                    break;
                case DADOS_INCOMPLETOS:
                case DADOS_INVALIDOS:
                case FALHA_CADASTRO:
                case ERRO_AUTENTICACAO_DISPOSITIVO:
                case ACTION_UNSUPPORTED:
                case ERRO_PERMISSAO:
                case ERRO_IP_BLOQUEADO:
                case SEM_CREDITOS:
                case STATUS_FAIL:
                case DISCONTINUED_SERVICE:
                    msg.arg1 = 0;
                    break;
                default:
                    throw new Exception();
            }
            msg.arg2 = Integer.parseInt(status);
            msg.getData().putCharSequence("message", obj.getString(WS_RESPONSE_MSG));
        } catch (Exception e) {
            msg.arg1 = 0;
            msg.getData().putCharSequence("message", getString(R.string.resposta_desconhecida_servidor));
        }

        return msg;
    }

    /**
     * Measures the offset between server time and the device clock and stores it for the hash
     * builders. The server text has minute precision, so a reply of 10:05 read at local 10:03:30
     * stores +90,000 ms. Failures are only logged and the old offset stays in use, so the retry
     * that follows may hit the same error.
     */
    private void updateTimestampDiff() {
        try {
            // A new Connection with no parameters is used, separate from the caller's.
            Connection c = new Connection();
            String response = c.request("https://stats-api.example/mobile/timestamp.php", TIME_OUT, TIME_OUT, null, false);
            Date now = new Date();
            // The reply is parsed with the locale from Util.getBRLocale and read in the device's
            // default time zone.
            long stmp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Util.getBRLocale()).parse(response).getTime() - now.getTime();
            SalvarNoAparelho.storeTimestampDiff(stmp);
        } catch (Exception e) {
            Log.e("DiscadorInteligente", "Erro atualizando o timestamp do servidor", e);
        }
    }

}
