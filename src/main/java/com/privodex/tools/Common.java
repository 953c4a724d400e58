/*
 * Static helpers for a dialer. They map operator names to icon and audio resources, and find
 * operator text from a bundled table, service replies, call history or the phone book. They also
 * mask and reformat phone numbers for display and dialing; adicionarMascara produces the masked
 * form whose '(' and ')' positions getOnlyNumber and both formatarNumeroParaLigacao variants parse
 * back into prefix, area code and digits. The dialing area code comes from preferences, from
 * fallbacks, or from device location through geocoding and web lookups. Mutable static fields such
 * as DDDLigacao, ultimoNumeroFormatado, CSPUsuario and lastLocation carry state between calls, so
 * results can depend on what ran before. The rest posts notifications, locates recording files,
 * checks the default dialer and schedules WorkManager jobs.
 */
package com.privodex.tools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.WorkerThread;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.WebServiceTask;
import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.SQLite.TeleinBD;
import com.privodex.Ws.ConsultaNumerosWs;
import com.privodex.Ws.WebServiceTelein;
import com.privodex.dao.HistoricoDao;
import com.privodex.listeners.ContactsUpdateWorker;
import com.privodex.listeners.DailyOperationsWorker;
import com.privodex.listeners.HistoryUpdateWorker;
import com.privodex.listeners.MicroServices;
import com.privodex.models.Agenda;
import com.privodex.principal.AgendaActivity;
import com.privodex.principal.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Every member is static, so the mutable static fields below are shared by all callers in the
 * process, with no locking around them.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Common {

    public static final String USER_INFO_USUARIO_COD = "USUARIO_COD";
    public static final String USER_INFO_USUARIO_TEL = "USUARIO_TEL";
    public static final String USER_INFO_USUARIO_DATE = "DATA_ATUALIZACAO";
    public static final String USUARIO_IPBX_STATUS_OK = "1";
    public static final String USUARIO_IPBX_STATUS_FAIL = "0";

    // Notification channel ids; sendNotification and gerarNotificacaoPortabilizados post on
    // CHANNEL_DEFAULT, and on Android O and later a notification posted to a channel that was
    // never created is not shown.
    public static final String CHANNEL_DEFAULT = "notification_channel_defautl";
    public static final String CHANNEL_CONTACT_BOOK = "notification_channel_toast";

    public final static String FLAVOR_FULL = "full";
    public final static String FLAVOR_PLAY = "play";
    // Set by getCSPInserido, which empties it first on each call, and read right after that call
    // by formatarNumeroParaLigacao as the dialing prefix.
    private static String CSPUsuario = "";

    // Action codes handed to WebServiceTask.start to choose the background operation; in this
    // class ACTION_FIND_DDD and ACTION_CAD_DISPOSITIVO are the ones started.
    public static final int ACTION_SYNC_MESSAGES = 1;
    public static final int ACTION_NOTIFY_DAILY_CALL = 2;
    public static final int ACTION_CONFIRM_MESSAGE = 3;
    public static final int ACTION_DELETE_MESSAGES = 4;
    public static final int ACTION_CAD_DISPOSITIVO = 5;
    public static final int ACTION_SYNC_ADVERTISEMENT = 6;
    public static final int ACTION_CALL_IPBX = 7;
    public static final int ACTION_RATE_LAST_CALL = 8;
    public static final int ACTION_GET_USER_INFO = 9;
    public static final int ACTION_ATIVAR_IPBX = 10;
    public static final int ACTION_SYNC_CONTACT = 11;
    public static final int ACTION_SYNC_CALL_HISTORY = 12;
    public static final int ACTION_CALLTHROUGH = 13;
    public static final int ACTION_DOWNLOAD_RECORDING = 14;
    public static final int ACTION_SEND_EMAIL = 15;
    public static final int ACTION_DELETE_HISTORY_GROUP = 16;
    public static final int ACTION_DELETE_HISTORY = 17;
    public static final int ACTION_FIND_DDD = 18;
    public static final int ACTION_UPDATE_LAST_HISTORY = 19;

    public static int IPBXCallingState = 0;

    public static final String ACTION_ATIVAR_CONTA_EXCHANGE = "br.com.telein.discadortelein.CADASTRAR_IPBX";
    public static final String ACTION_LOAD_AGENDA_TELEFONE = "br.com.telein.discadortelein.LOAD_AGENDA_TELEFONE";
    public static final String ACTION_LOAD_AGENDA_IPBX = "br.com.telein.discadortelein.LOAD_AGENDA_IPBX";

    public static final String TOAST_POSITION_TOP = "Topo";
    public static final String TOAST_POSITION_CENTER = "Centro";
    public static final String TOAST_POSITION_BOTTOM = "Inferior";

    public static final String CALLTHRU_MODE_DTMF = "DTMF";
    public static final String CALLTHRU_MODE_ONLINE = "On-Line";
    public static final String CALLTHRU_MODE_AMBOS = "Ambos";

    public static final String LOG_TAG = "DiscadorInteligente";

    // SUCCESS and FAIL are the values getOperator puts in Message.arg1.
    public static int SUCCESS = 1;
    static int FAIL = 2;
    // Source codes getOperator puts in Message.arg2; both dialing formatters also compare their
    // origem argument with FROM_WEBSERVICE.
    private static int FROM_HISTORY = 1;
    private static int FROM_WEBSERVICE = 2;
    private static int FROM_AGENDA = 3;
    public static long TimeStamp = 0;

    // DDDLigacao caches the area code used for dialing; getDDD and both formatting methods fill it
    // when it is empty, and later calls reuse it. DDDUsuario is one of its fallbacks.
    public static String DDDLigacao="";
    public static String DDDUsuario="";
    public static String NumeroConsultar="";
    public static String NumeroSalvarBanco="";
    public static String OperadoraCerta="";
    public static boolean ISCONSULTANDO = false;
    // Last fix returned by getUserLocation, handed back when neither provider has a last known
    // location; it is null until a fix has been seen.
    private static Location lastLocation;
    // Digits plus area code of the last number formatarNumeroParaLigacao produced; comparing
    // against it makes a repeat call for the same number format it differently.
    public static String ultimoNumeroFormatado = "";
    public static boolean telTocando =false;
    public static boolean Desligou = false;

    // getAdvertisementType returns one of these two values.
    private static int ADS_FREE = 0;
    public static int ADS_TELEIN = 1;
    public static String LAST_STATUS_CALL = "";

    // Each check is a substring test on the lowercased name, run in a fixed order, and the first
    // match wins. A name containing the text tested first never reaches the later tests. grande
    // picks the larger logo. Null or empty input gives the no-operator icon, and a name matching
    // nothing gives the fixo icon.
    public static int getIconOperadora(String operadora, boolean grande){
        int drawable;
        if (TextUtils.isEmpty(operadora))
            drawable = R.drawable.sem_operadora_icon;
        else if (operadora.toLowerCase().contains("oi")) {
            drawable = grande ? R.drawable.oi_logo : R.drawable.oi;
        } else if (operadora.toLowerCase().contains("vivo")){
            drawable = grande ? R.drawable.vivo_logo: R.drawable.vivo;
        } else if (operadora.toLowerCase().contains("tim")){
            drawable = grande ? R.drawable.tim_logo : R.drawable.tim;
        } else if (operadora.toLowerCase().contains("claro")){
            drawable = grande ? R.drawable.claro_logo : R.drawable.claro;
        } else if (operadora.toLowerCase().contains("nextel")){
            drawable = grande ? R.drawable.nextel_logo : R.drawable.nextel;
        } else if (operadora.toLowerCase().contains("embratel")){
            drawable = grande ? R.drawable.embratel_logo : R.drawable.embratel;
        } else if (operadora.toLowerCase().contains("telefônicabrasil")) {
            drawable = grande ? R.drawable.telefonica_logo : R.drawable.telefonica;
        } else if (operadora.toLowerCase().contains("gvt")){
            drawable = grande ? R.drawable.gvt_logo : R.drawable.gvt;
        } else if (operadora.toLowerCase().contains("sercomtel")){
            drawable = grande ? R.drawable.sercomtel_logo : R.drawable.sercomtel;
        } else if (operadora.toLowerCase().contains("portoconecta")){
            drawable = grande ? R.drawable.portoconecta_logo : R.drawable.portoconecta;
        } else if (operadora.toLowerCase().contains("datora")){
            drawable = grande ? R.drawable.datora_logo : R.drawable.datora;
        } else if (operadora.toLowerCase().contains("ensitetelecom")){
            drawable = grande ? R.drawable.ensite_logo : R.drawable.ensite;
        } else if (operadora.toLowerCase().contains("gente telecom")){
            drawable = grande ? R.drawable.gente_telecom_logo : R.drawable.gente_telecom;
        } else {
            drawable = grande ? R.drawable.fixo_logo : R.drawable.fixo;
        }

        return drawable;
    }

    // Returns a raw audio id for a phone type containing "radio" or "fixo", ignoring case, and 0
    // otherwise; tipoTelefone must be non-null.
    public static int getAudioTipo(String tipoTelefone){
        int id = 0;
        if (tipoTelefone.toLowerCase().contains("radio")){
            id = R.raw.radio;
        } else if (tipoTelefone.toLowerCase().contains("fixo")){
            id = R.raw.fixo;
        }
        return id;
    }

    // Parses a reply of comma-separated "code#number" entries into a map keyed by number, with
    // value "code-text" where the text comes from procuraOperadoraTexto. Entries with an empty
    // code, code "99" or "999", or a code the table does not resolve are dropped, and a repeated
    // number keeps its last entry. Example: "41#11987654321,99#1133334444" yields one entry,
    // 11987654321 mapped to "41-" plus the table text for 41. Each entry that passes the code
    // checks must contain "#", or indexing [1] throws.
    public static Map<String, String> analisarRetornoServico(String retornoWS, Context context){
        Map<String, String> retornoTratado;
        String[] operadorasNumeros;

        operadorasNumeros = retornoWS.split("[,]");

        retornoTratado = new HashMap<>();
        for (String s : operadorasNumeros) {
            String[] operadoraNumero = s.split("[#]");
            if (!TextUtils.isEmpty(operadoraNumero[0]) && !operadoraNumero[0].equals("999") && !operadoraNumero[0].equals("99")) {
                String textoOperadora = procuraOperadoraTexto(operadoraNumero[0], context);
                if (!TextUtils.isEmpty(textoOperadora))
                    retornoTratado.put(operadoraNumero[1], operadoraNumero[0] + "-" + textoOperadora);
            }
        }
        return retornoTratado;
    }

    // Uses the same first-match substring order as getIconOperadora but with its own list. Returns
    // 0 when nothing matches, and operadora must be non-null.
    @SuppressWarnings("ConstantConditions")
    public static int getAudioOperadora(String operadora){
        int id = 0;
        if (operadora.toLowerCase().contains("oi")) {
            id = R.raw.oi;
        } else if (operadora.toLowerCase().contains("vivo")){
            id = R.raw.vivo;
        } else if (operadora.toLowerCase().contains("tim")){
            id = R.raw.tim;
        } else if (operadora.toLowerCase().contains("claro")){
            id = R.raw.claro;
        } else if (operadora.toLowerCase().contains("nextel")){
            id = R.raw.nextel;
        } else if (operadora.toLowerCase().contains("embratel")){
            id = R.raw.embratel;
        } else if (operadora.toLowerCase().contains("telefônica")) {
            id = R.raw.telefonica;
        } else if (operadora.toLowerCase().contains("gvt")){
            id = R.raw.gvt;
        } else if (operadora.toLowerCase().contains("ctbc")){
            id = R.raw.ctbc;
        }

        return id;
    }

    // Reads the bundled area-code list, one UTF-8 line per entry, optionally after a placeholder
    // prompt at index 0. Any failure, such as a missing resource, returns null instead of a
    // partial list.
    @Nullable
    public static String[] getDDDs(Context context, boolean comMensagem) {

        final List<String> arrayListDDD = new ArrayList<>();
        try {
            InputStream inputStream;
            if (comMensagem)
                arrayListDDD.add("Selecione o DDD...");

            inputStream = context.getResources().openRawResource(R.raw.ddds);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String ddd;

            while ((ddd = reader.readLine()) != null)
                arrayListDDD.add(ddd);
            reader.close();


            String[] arrayReturn = new String[arrayListDDD.size()];
            for (int i = 0; i < arrayListDDD.toArray().length; i++) {
                arrayReturn[i] = arrayListDDD.toArray()[i].toString();
            }

            return arrayReturn;
        } catch (Exception e) {
            return null;
        }
    }

    // Works like getDDDs for the bundled CSP list, but decodes it as ISO-8859-1, so the resource
    // must be Latin-1 for accented text to read correctly.
    @Nullable
    public static String[] getCSPS(Context context, boolean comMensagem){
        final List<String> arrayListDDD = new ArrayList<>();
        try {
            InputStream inputStream;
            if (comMensagem)
                arrayListDDD.add("Selecione o CSP...");

            inputStream = context.getResources().openRawResource(R.raw.csps);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
            String ddd;

            while( (ddd = reader.readLine()) != null )
                arrayListDDD.add(ddd);
            reader.close();


            String[] arrayReturn = new String[arrayListDDD.size()];
            for (int i = 0; i < arrayListDDD.toArray().length; i++) {
                arrayReturn[i] = arrayListDDD.toArray()[i].toString();
            }

            return arrayReturn;
        } catch (Exception e){
            return null;
        }
    }


    // Fixed display names, in a fixed order, offered for operator audio.
    public static String[] getOperadorasAudio() {
        return new String[]{"Oi", "Vivo", "Tim", "Claro", "Nextel", "GVT", "Embratel", "Telefonica Brasil", "CTBC"};
    }

    // Resolves the operator for phone in up to three steps: today's history row, then the web
    // service when webservice is true and a connection exists, then the phone-book entry. On
    // return, arg1 is SUCCESS with obj holding the operator text and arg2 its source. Otherwise
    // arg1 is FAIL and obj holds an error message from the web step, or null. On FAIL arg2 stays
    // at FROM_HISTORY, so read arg2 only together with SUCCESS. The method opens the database and
    // may use the network, hence worker threads only.
    @NonNull
    @WorkerThread
    public static Message getOperator(String phone, boolean webservice) {
        Message msg = Message.obtain();
        String operator = null;
        TeleinBD bd = new TeleinBD(App.getContext());
        HistoricoDao dao = new HistoricoDao().open();
        operator = dao.getOperatorHistoryToday(phone);
        dao.close();
        msg.arg2 = FROM_HISTORY;
        // The web lookup runs only when history had nothing. The first "#"-separated field of the
        // reply must be an integer, or parseInt throws.
        if (TextUtils.isEmpty(operator) && webservice) {
            if (AndroidUtil.isConnected()) {
                String operatorTemp = ConsultaNumerosWs.consultarNumeroDigitado(phone, true);
                if (!TextUtils.isEmpty(operatorTemp)) {
                    int operatorCode = Integer.parseInt(operatorTemp.split("#")[0]);
                    // Codes 99 and 999 each set their own message and are not resolved. Other
                    // codes go through the table; for example, reply "41#..." gives "41-" plus the
                    // text for 41.
                    if (operatorCode != 99)
                        if (operatorCode != 999) {
                            String operatorText = procuraOperadoraTexto(String.valueOf(operatorCode), App.getContext());
                            if (!TextUtils.isEmpty(operatorText)) {
                                operator = operatorCode + "-" + operatorText;
                                msg.arg2 = FROM_WEBSERVICE;
                            } else {
                                msg.obj = App.getContext().getString(R.string.erro_operadora_desconhecida);
                            }
                        } else {
                            msg.obj = App.getContext().getString(R.string.ws_response_999);
                        }
                    else {
                        msg.obj = App.getContext().getString(R.string.ws_response_99);
                    }
                } else {
                    // An empty reply sets a message only when the service flagged a timeout;
                    // otherwise obj stays null.
                    if (ConsultaNumerosWs.TIMEOUT_FLAG)
                        msg.obj = App.getContext().getString(R.string.msg_connection_timeout);
                }
            } else {
                msg.obj = App.getContext().getString(R.string.msg_no_connection);
            }
        }
        // The phone-book fallback runs whether or not the web step set an error. An entry counts
        // only with a non-zero id and a non-empty operator, and success then replaces any message
        // in obj.
        if (TextUtils.isEmpty(operator)){
            Agenda agenda = bd.consultarNumeroAgenda(phone);
            if (agenda.getIdAgenda() != 0 && !TextUtils.isEmpty(agenda.getOperadora())) {
                operator = agenda.getOperadora();
                msg.arg2 = FROM_AGENDA;
            }
        }
        if (TextUtils.isEmpty(operator)) {
            msg.arg1 = FAIL;
        } else {
            msg.arg1 = SUCCESS;
            msg.obj = operator;
        }
        return msg;
    }

    // Scans the bundled table line by line and takes the first line that contains codigoOperadora
    // anywhere as a substring, so code "1" also matches a line holding "41". That line is stripped
    // of ';', every copy of the code and the four service tags, then left-padded according to its
    // length. Returns null at the end of the table or on IOException. An empty cleaned text
    // returns "", which callers treat as not found.
    @Nullable
    public static String procuraOperadoraTexto(String codigoOperadora, Context ctx) {

        String retornoOperadoraTratada = null;
        String linhaOperadora;
        try {
            InputStream inputStream = ctx.getResources().openRawResource(R.raw.tabeladetalhada);
            InputStreamReader tabelaOperadoras = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(tabelaOperadoras);

            do {
                assert reader != null;
                linhaOperadora = reader.readLine();
                // end of the table without a match
                if (linhaOperadora == null)
                    break;
                if (retornoOperadoraTratada == null && linhaOperadora.contains(codigoOperadora)){
                    String operadora = linhaOperadora.replaceAll(";", "");
                    operadora = operadora.replaceAll(codigoOperadora, "");
                    operadora = operadora.replaceAll("SME", "");
                    operadora = operadora.replaceAll("STFC", "");
                    operadora = operadora.replaceAll("SMP", "");
                    operadora = operadora.replaceAll("SMGS", "");
                    // Padding by cleaned length: 2 or 3 characters get 10 spaces, 4 or 5 get 8, 6
                    // get 3, and longer text stays as it is. Length 1 is rejected, so the result
                    // stays null and scanning goes on. Example: line "41;ABC;SMP" with code "41"
                    // cleans to "ABC" and is returned as 10 spaces plus "ABC".
                    switch (operadora.length()) {
                        case 1:
                            break;
                        case 2:
                            operadora = "          " + operadora;
                            retornoOperadoraTratada = operadora;
                            break;
                        case 3:
                            operadora = "          " + operadora;
                            retornoOperadoraTratada = operadora;
                            break;
                        case 4:
                            operadora = "        " + operadora;
                            retornoOperadoraTratada = operadora;
                            break;
                        case 5:
                            operadora = "        " + operadora;
                            retornoOperadoraTratada = operadora;
                            break;
                        case 6:
                            operadora = "   " + operadora;
                            retornoOperadoraTratada = operadora;
                            break;
                        default:
                            operadora = operadora + "";
                            retornoOperadoraTratada = operadora;
                            break;
                    }
                }
            } while (retornoOperadoraTratada == null);
            reader.close();

            return retornoOperadoraTratada;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error get operator's name", e);
        }
        return retornoOperadoraTratada;
    }

    // Current local time as "yyyy-MM-dd HH:mm:ss", or without seconds when withSeconds is false.
    // Only the form with seconds is the layout formatarDataString accepts.
    public static String getDataAtual(boolean withSeconds) {
        SimpleDateFormat dateFormat;
        if (withSeconds)
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Util.getBRLocale());
        else
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Util.getBRLocale());

        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    // Accepts "yyyy-MM-dd HH:mm:ss" by moving the year to the end and parsing with "MM-dd-yyyy
    // HH:mm:ss". Any other shape, including a time without seconds from getDataAtual(false), is
    // logged and gives null.
    @Nullable
    public static Date formatarDataString(String data) {
        Date dataFormatada = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Util.getBRLocale());
        try {
            String[] dataHora = data.split(" ");
            String[] dataCompleta = dataHora[0].split("-");
            data = dataCompleta[1] + "-" + dataCompleta[2] + "-" + dataCompleta[0] + " " + dataHora[1];
            dataFormatada = dateFormat.parse(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataFormatada;
    }

    // Milliseconds from dataInicial to dataFinal, negative when the final time is earlier.
    // Example: the same day at 10:00:00 and 11:05:00 gives 3,900,000. If either string fails to
    // parse, the NullPointerException from the null Date is caught and 0 is returned, which reads
    // the same as equal times.
    public static long diferencaDatas(String dataInicial, String dataFinal) {
        Date dateInicial;
        Date dateFinal;
        long diferenca = 0;
        try {
            dateInicial = formatarDataString(dataInicial);
            dateFinal = formatarDataString(dataFinal);
            diferenca = dateFinal.getTime() - dateInicial.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diferenca;
    }

    // Whole minutes: 3,900,000 ms gives 65.
    public static long getDiferencaMinutos(long milliSeconds) {
        return milliSeconds / (60 * 1000);
    }

    // Builds a display mask from the digits. It first removes every character except digits, '*',
    // '#', '|' and '^'. A leading "#31#" is set aside and added back at the end. If a '*' or '#'
    // remains, the digits come back unmasked and a set-aside "#31#" is not restored. Otherwise the
    // layout depends on the digit count. Lengths with no case, and 16 or 17 digits with unmatched
    // prefixes, come back as plain digits. Callers find '(' and ')' in this output and take two
    // digits between them.
    public static String adicionarMascara(String numero){
        String prefixe = "";
        numero = numero.replaceAll("[^0-9|^*|^#]", "");

        if (numero.startsWith("#31#")){
            numero = numero.substring(4);
            prefixe = "#31#";
        }

        if (numero.contains("*") || numero.contains("#"))
            return numero;

        switch(numero.length()){
            // 8 digits: "87654321" becomes "8765-4321"; a "400" start gives the same four-and-four
            // split.
            case 8:
                if (numero.startsWith("400")){
                    numero = "400" + numero.substring(3, 4) + "-" + numero.substring(4);
                } else {
                    numero = numero.substring(0, 4) + "-" + numero.substring(4);
                }
                break;
            // 9 digits: "987654321" becomes "98765-4321".
            case 9:
                numero = numero.substring(0, 5) + "-" + numero.substring(5);
                break;
            // 10 digits are an area code plus eight: "1187654321" becomes "(11)8765-4321".
            case 10:
                numero = "(" + numero.substring(0, 2) + ")" + numero.substring(2, 6) + "-" + numero.substring(6);
                break;
            // 11 digits: "08001234567" becomes "0800 123 4567", "01187654321" becomes
            // "0(11)8765-4321", and any other start, such as "11987654321", becomes
            // "(11)98765-4321".
            case 11:
                if (numero.startsWith("0800") || numero.startsWith("0300"))
                    numero = numero.substring(0, 4) + " " + numero.substring(4, 7) + " " + numero.substring(7);
                else if (numero.startsWith("0"))
                    numero = "0(" + numero.substring(1, 3) + ")" + numero.substring(3, 7) + "-" + numero.substring(7);
                else
                    numero = "(" + numero.substring(0, 2) + ")" + numero.substring(2, 7) + "-" + numero.substring(7);
                break;
            // 12 digits: "909087654321" becomes "9090 8765-4321" and "551187654321" becomes
            // "55(11)8765-4321". Any other start takes one prefix digit, so "011987654321" becomes
            // "0(11)98765-4321".
            case 12:
                if (numero.startsWith("9090")){
                    numero = "9090 " + numero.substring(4, 8) + "-" + numero.substring(8);
                } else if (numero.startsWith("00") || numero.startsWith("55")){
                    numero = numero.substring(0, 2) + "(" + numero.substring(2, 4) + ")" + numero.substring(4, 8) + "-" + numero.substring(8);
                } else {
                    numero = numero.substring(0, 1) + "(" + numero.substring(1, 3) + ")" + numero.substring(3, 8) + "-" + numero.substring(8);
                }
                break;
            // 13 digits: "9090" plus nine digits becomes "9090 98765-4321", and "5511987654321"
            // becomes "55(11)98765-4321". Any other start takes a three-digit prefix, so
            // "0151187654321" becomes "015(11)8765-4321".
            case 13:
                if (numero.startsWith("9090")){
                    numero = "9090 " + numero.substring(4, 9) + "-" + numero.substring(9);
                } else if (numero.startsWith("00") || numero.startsWith("55")){
                    numero = numero.substring(0, 2) + "(" + numero.substring(2, 4) + ")" + numero.substring(4, 9) + "-" + numero.substring(9);
                } else {
                    numero = numero.substring(0, 3) + "(" + numero.substring(3, 5) + ")" + numero.substring(5, 9) + "-" + numero.substring(9);
                }
                break;
            // 14 digits: "90151187654321" becomes "9015(11)8765-4321"; any other start, such as
            // "01511987654321", becomes "015(11)98765-4321".
            case 14:
                if (numero.startsWith("90")){
                    numero = "90" + numero.substring(2, 4) + "(" + numero.substring(4, 6) + ")" + numero.substring(6, 10) + "-" + numero.substring(10);
                }
                else {
                    numero = numero.substring(0, 3) + "(" + numero.substring(3, 5) + ")" + numero.substring(5, 10) + "-" + numero.substring(10);
                }
                break;
            // 15 digits: a leading 0 keeps five leading digits, so "001551187654321" becomes
            // "00155(11)8765-4321". Any other start keeps four, so "551511987654321" becomes
            // "5515(11)98765-4321".
            case 15:
                if (numero.startsWith("0")) {
                    numero = "0" + numero.substring(1, 3) + numero.substring(3, 5)
                            + "(" + numero.substring(5, 7) + ")"+ numero.substring(7, 11)
                            + "-" + numero.substring(11);
                } else {
                    numero = numero.substring(0, 2) + numero.substring(2, 4)
                            + "(" + numero.substring(4, 6) + ")"+ numero.substring(6, 11)
                            + "-" + numero.substring(11);
                }
                break;
            // 16 digits: "00" keeps six leading digits and adds no dash, so "0015551187654321"
            // becomes "001555(11)87654321". A single leading 0 keeps five leading digits, then the
            // area code and a five-four split. Any other start is left unmasked.
            case 16:
                if (numero.startsWith("00")) {
                    numero = "00" + numero.substring(2,4) + numero.substring(4,6)
                            + "(" + numero.substring(6, 8) + ")" + numero.substring(8,12)
                            + numero.substring(12);
                } else if (numero.startsWith("0")){
                    numero = "0" + numero.substring(1,3) + numero.substring(3,5)
                            + "(" + numero.substring(5, 7) + ")" + numero.substring(7,12)
                            + "-" + numero.substring(12);
                }
                break;
            // 17 digits are masked only after "00": six leading digits, the area code in
            // parentheses, then nine digits with no dash.
            case 17:
                if (numero.startsWith("00")) {
                    numero = "00" + numero.substring(2,4) + numero.substring(4,6)
                            + "(" + numero.substring(6, 8) + ")" + numero.substring(8,13)
                            + numero.substring(13);
                }
                break;
        }
        return prefixe + numero;
    }

    // Reads the dialing area code from the "DDD_ligacao" preference, falls back to "DDD", and
    // stores the result in DDDLigacao. When both are empty it starts the ACTION_FIND_DDD
    // background task and returns "" at once, so this call never gets the looked-up value.
    private static String getDDD (){

        final SharedPreferences sharedPreferences = SalvarNoAparelho.getSharedPreferences();
        DDDLigacao = sharedPreferences.getString("DDD_ligacao", "");

        if (TextUtils.isEmpty(DDDLigacao)) {
            DDDLigacao = sharedPreferences.getString("DDD", "");
            if (TextUtils.isEmpty(DDDLigacao)) //update DDD by location.
                WebServiceTask.start(App.getContext(), ACTION_FIND_DDD, MicroServices.getInstance(), null, null);
        }
        return DDDLigacao;
    }

    // Returns area code plus digits, with no mask or prefix. Example: "1187654321" with no type
    // gives "11987654321" when "118765" is not in SME. Returns "" when the raw text, mask characters
    // included, is shorter than 8 or longer than 17. It also returns "" for 400, 3003, 0800 and
    // 0300 numbers without an area code.
    public static String getOnlyNumber(@NonNull String number, boolean comDDD, boolean usarPreferencia, final Set<String> SME, @Nullable String tipo){

        String numero = "";
        String DDD = "";

        if (TextUtils.isEmpty(number) || number.length() < 8 || number.length() > 17)
            return "";

        String numeroFormatado = adicionarMascara(number);
        int posicaoFechaParentese = numeroFormatado.indexOf(")");
        if (posicaoFechaParentese != -1) {
            // The area code is the two characters before ')': "(11)98765-4321" gives "11" and
            // "987654321". Anything before '(' is dropped.
            DDD = numeroFormatado.substring(posicaoFechaParentese - 2, posicaoFechaParentese);
            numero = numeroFormatado.substring(posicaoFechaParentese + 1).replaceAll("[^\\d]", "");
        } else {
            // Cutting four characters off "9090 8765-4321" leaves a leading space, which the
            // non-digit removal below also strips.
            if (numeroFormatado.startsWith("9090") || numeroFormatado.startsWith("#31#"))
                numeroFormatado = numeroFormatado.substring(4);

            if(numeroFormatado.startsWith("400") || numeroFormatado.startsWith("3003") || numeroFormatado.startsWith("0800") || numeroFormatado.startsWith("0300"))
                return "";

            numero = numeroFormatado.replaceAll("[^\\d]", "");
        }

        // Runs only when the mask held no area code. With usarPreferencia the saved "DDD" is read
        // directly; otherwise getDDD is used, which may start a background lookup and give "".
        if (comDDD && TextUtils.isEmpty(DDD)){
            if (usarPreferencia)
                DDD = SalvarNoAparelho.getSharedPreferences().getString("DDD", "");
            else
                DDD = getDDD();
        }

        // An eight-digit number may gain a leading 9. With no tipo, the first digit and the SME
        // set decide; with a tipo, only one containing "cel" adds the 9, and any other tipo leaves
        // the number as is.
        if (numero.length() == 8){
            if (TextUtils.isEmpty(tipo)) {
                char primeiroDigito = numero.charAt(0);
                String prefixoTel = DDD + numero.substring(0, 4);
                // SME holds area code plus four-digit prefixes, as getPrefixosSME does. SME must
                // be non-null when tipo is empty and the number starts with 6 to 9.
                if ((primeiroDigito == '6' || primeiroDigito == '7'
                        || primeiroDigito == '8' || primeiroDigito == '9')
                        && !SME.contains(prefixoTel))
                    numero = "9" + numero;
            } else if (tipo.toLowerCase().contains("cel"))
                numero = "9" + numero;
        }

        return DDD + numero;
    }

    // Builds the string to dial for numero and decides whether to send an area code and a carrier
    // prefix. origem is compared with FROM_WEBSERVICE, and tipo is both the phone type and the
    // text handed to getCSPInserido. The method reads and updates the static DDDLigacao,
    // CSPUsuario and ultimoNumeroFormatado, so two calls with the same input can give different
    // results.
    public static String formatarNumeroParaLigacao(String numero, int origem, @Nullable String tipo) {
        String DDDNumero = "";
        String retorno = "";
        String prefixo = "";

        String formatado = adicionarMascara(numero);
        // This holds the index of "(". A value of 0 means the mask starts with
        // "(DD)", and a positive value means a prefix sits before it.
        int posicaoAbreParentese = formatado.indexOf("(");
        boolean receberDDD = false;

        // Fills DDDLigacao from the saved dialing area code, then DDDUsuario, then verificaDDD. If
        // all are empty, the digits are returned further down without any area-code handling.
        if (TextUtils.isEmpty(DDDLigacao)) {
            DDDLigacao = new SalvarNoAparelho(App.getContext()).getDDDLigacao();
            if (TextUtils.isEmpty(DDDLigacao)) {
                DDDLigacao = DDDUsuario;
                if (TextUtils.isEmpty(DDDLigacao)) {
                    DDDLigacao = new SalvarNoAparelho(App.getContext()).verificaDDD();
                    if (TextUtils.isEmpty(DDDLigacao)) receberDDD = true;
                }
            }
        }

        // With '(' at index 0, "(11)98765-4321" gives area code "11" and number "987654321". With
        // '(' further in, the text before it is the prefix, so "015(21)8765-4321" gives prefix
        // "015" and area code "21".
        if (posicaoAbreParentese == 0) {
            DDDNumero = formatado.substring(1, 3);
            numero = formatado.substring(4).replace("-", "");
        } else if (posicaoAbreParentese > 0) {
            prefixo = formatado.substring(0, posicaoAbreParentese);
            DDDNumero = formatado.substring(posicaoAbreParentese + 1, posicaoAbreParentese + 3);
            numero = formatado.substring(posicaoAbreParentese + 4).replace("-", "");
        } else {
            if (formatado.startsWith("9090 ")) {
                numero = formatado.replace("9090 ", "").replace("-", "");
                prefixo = "9090 ";
            } else if (formatado.startsWith("#31#")) {
                numero = formatado.replace("#31#", "").replace("-", "");
                prefixo = "#31#";
            } else {
                numero = formatado.replace("-", "");
            }

            DDDNumero = DDDLigacao;
            if (numero.startsWith("400") || numero.startsWith("3003")
                    || numero.startsWith("0800") || numero.startsWith("0300"))
                receberDDD = true;
        }

        if (receberDDD) {
            return numero;
        }

        // An eight-digit number gets a 9 in front for a tipo containing "cel", or with no tipo
        // when origem is FROM_WEBSERVICE. Otherwise it gets one when its first digit is 6 to 9 and
        // area code plus first four digits is not among the saved SME prefixes. Example:
        // "87654321" in area "11", with "118765" absent, becomes "987654321".
        if (numero.length() == 8) {
            if ((TextUtils.isEmpty(tipo) && origem == FROM_WEBSERVICE)
                    || (!TextUtils.isEmpty(tipo) && tipo.toLowerCase().contains("cel"))) {
                numero = "9" + numero;
            } else {
                char primeiroDigito = numero.charAt(0);
                String prefixoTel = DDDNumero + numero.substring(0, 4);
                if ((primeiroDigito == '6' || primeiroDigito == '7'
                        || primeiroDigito == '8' || primeiroDigito == '9')
                        && !SalvarNoAparelho.getPrefixosSME().contains(prefixoTel)) {
                    numero = "9" + numero;
                }
            }
        }

        // First call for a number: when the area code differs from DDDLigacao, or the
        // local-call-format setting is on, and the prefix is empty or "0", the CSP from
        // getCSPInserido is used, or "0" if none. A different area code or a real prefix keeps
        // both, except that a 9090 or #31# prefix in the same area drops the area code. The same
        // area with no prefix dials the bare number. Example with DDDLigacao "11":
        // "(11)98765-4321" gives "98765-4321".
        if (!(DDDNumero + numero).equals(ultimoNumeroFormatado)) {
            if ((!DDDNumero.equals(DDDLigacao) || SalvarNoAparelho.isLocalCallFormat())
                    && ("0".equals(prefixo) || TextUtils.isEmpty(prefixo))) {
                getCSPInserido(tipo, App.getContext());
                prefixo = !TextUtils.isEmpty(CSPUsuario) ? CSPUsuario : "0";
            } else if (!DDDNumero.equals(DDDLigacao) || !"0".equals(prefixo) && !TextUtils.isEmpty(prefixo)) {
                if (DDDNumero.equals(DDDLigacao) && ("9090 ".equals(prefixo) || "#31#".equals(prefixo)))
                    DDDNumero = "";
            } else {
                prefixo = "";
                DDDNumero = "";
            }
        } else if (DDDNumero.equals(DDDLigacao) || !TextUtils.isEmpty(prefixo) || TextUtils.isEmpty(DDDNumero)) {
            if (DDDNumero.equals(DDDLigacao)) {
                if (posicaoAbreParentese >= 0) {
                    if (TextUtils.isEmpty(prefixo))
                        prefixo = "0";
                } else if ("9090 ".equals(prefixo) || "#31#".equals(prefixo)) {
                    DDDNumero = "";
                } else {
                    prefixo = "";
                    DDDNumero = "";
                }
            }
        } else {
            prefixo = "0";
        }


        // Stores the full digits for the next comparison. When the area code was dropped,
        // DDDLigacao takes its place, so the local and masked forms of one number compare equal.
        if (!TextUtils.isEmpty(DDDNumero)) {
            ultimoNumeroFormatado = DDDNumero + numero;
            DDDNumero = "(" + DDDNumero + ")";
        } else {
            ultimoNumeroFormatado = DDDLigacao + numero;
        }

        // Only 8 and 9 digit numbers get a dash; other lengths are appended plain.
        if (numero.length() == 8) {
            numero = numero.substring(0, 4) + "-" + numero.substring(4);
        } else if (numero.length() == 9) {
            numero = numero.substring(0, 5) + "-" + numero.substring(5);
        }

        retorno = prefixo + DDDNumero + numero;
        return retorno;
    }

    // Resolves the area code and the eight-digit rule as formatarNumeroParaLigacao does, but
    // prefixo is never set, so the result is area code plus digits with no mask: "(11)8765-4321"
    // with tipo "cel" gives "11987654321". It neither reads nor writes ultimoNumeroFormatado or
    // CSPUsuario.
    public static String formatarNumeroParaLigacaoIPBX(String numero, int origem, @Nullable String tipo) {
        String DDDNumero = "";
        String retorno = "";
        String prefixo = "";

        String formatado = adicionarMascara(numero);
        int posicaoAbreParentese = formatado.indexOf("(");
        boolean receberDDD = false;

        if (TextUtils.isEmpty(DDDLigacao)) {
            DDDLigacao = new SalvarNoAparelho(App.getContext()).getDDDLigacao();
            if (TextUtils.isEmpty(DDDLigacao)) {
                DDDLigacao = DDDUsuario;
                if (TextUtils.isEmpty(DDDLigacao)) {
                    DDDLigacao = new SalvarNoAparelho(App.getContext()).verificaDDD();
                    if (TextUtils.isEmpty(DDDLigacao)) receberDDD = true;
                }
            }
        }

        if (posicaoAbreParentese == 0) {
            DDDNumero = formatado.substring(1, 3);
            numero = formatado.substring(4).replace("-", "");
        } else if (posicaoAbreParentese > 0) {
            DDDNumero = formatado.substring(posicaoAbreParentese + 1, posicaoAbreParentese + 3);
            numero = formatado.substring(posicaoAbreParentese + 4).replace("-", "");
        } else {
            if (formatado.startsWith("9090 ")) {
                numero = formatado.replace("9090 ", "").replace("-", "");
            } else if (formatado.startsWith("#31#")) {
                numero = formatado.replace("#31#", "").replace("-", "");
            } else {
                numero = formatado.replace("-", "");
            }

            DDDNumero = DDDLigacao;
            if (numero.startsWith("400") || numero.startsWith("3003")
                    || numero.startsWith("0800") || numero.startsWith("0300"))
                receberDDD = true;
        }

        if (receberDDD) {
            return numero;
        }

        // The 9 follows the same conditions as in formatarNumeroParaLigacao, but is added only
        // when the saved list text contains the area code. The check is a plain substring search,
        // so a list shaped like getListaNonoDigitoDefault matches "11" inside "[11,12,...]".
        if (numero.length() == 8) {
            SalvarNoAparelho save = new SalvarNoAparelho(App.getContext());
            String listaNonoDigito = save.getListaNonoDigito();
            if ((TextUtils.isEmpty(tipo) && origem == FROM_WEBSERVICE)
                    || (!TextUtils.isEmpty(tipo) && tipo.toLowerCase().contains("cel"))){
                if (listaNonoDigito.contains(DDDNumero)) {
                    numero = "9" + numero;
                }
            } else {
                char primeiroDigito = numero.charAt(0);
                String prefixoTel = DDDNumero + numero.substring(0, 4);
                if ((primeiroDigito == '6' || primeiroDigito == '7'
                        || primeiroDigito == '8' || primeiroDigito == '9')
                        && !SalvarNoAparelho.getPrefixosSME().contains(prefixoTel)) {
                    if (listaNonoDigito.contains(DDDNumero))
                        numero = "9" + numero;
                }
            }
        }

        retorno = prefixo + DDDNumero + numero;
        return retorno;
    }

    // Posts a notification that opens AgendaActivity with the "portados" flag and a message extra.
    // The fixed id 0 makes a newer post replace an older one, and auto-cancel removes it when
    // tapped.
    public static void gerarNotificacaoPortabilizados(Context cx) {
        final int NOTIFICATION_ID = 0;

        NotificationManager notificationManager =
                (NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(cx, AgendaActivity.class);
        notificationIntent.putExtra("portados", true);
        notificationIntent.putExtra("message", "Houve portabilidade de contatos da sua agenda.");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(cx, 0,
                notificationIntent, 0);

        final Notification mNoti = new NotificationCompat.Builder(cx, CHANNEL_DEFAULT)
                .setContentTitle("Portabilidade de Contatos")
                .setContentText("Houve portabilidade de contatos da sua agenda.")
                .setTicker("Portabilidade de Contatos")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_atualizando_agenda)
                .setAutoCancel(true)
                .build();

        mNoti.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(NOTIFICATION_ID, mNoti);

    }

    // Formats a duration for display: under 60 seconds as "N seg", otherwise as "m:ss min" with
    // any hours in front. Example: 75 gives "1:15 min", and 3725 gives "1h2:05 min" because only
    // the seconds are zero-padded.
    static String formatarDuracaoLigacao(int duracao){
        String tempo = "";
        String seg;
        if (duracao < 60){
            tempo = duracao + " seg";
        } else {
            int horas = duracao / 3600;
            int minutos = duracao % 3600;
            int segundos = minutos % 60;
            minutos = minutos / 60;

            seg = segundos < 10? "0" + segundos : String.valueOf(segundos);
            tempo += minutos + ":"+ seg +" min";

            if (horas > 0)
                tempo = horas + "h" + tempo;


        }
        return tempo;
    }

    // Formats a duration clock-style: 5 gives "00:05", 42 gives "00:42", 75 gives "01:15" and 3725
    // gives "1:02:05"; the hour is not padded.
    public static String formatarSegundos(int duracao){
        String tempo;

        String segundos;

        if (duracao < 10){
            tempo = "00:0" + duracao;
        } else if (duracao < 60){
            tempo = "00:" + duracao;
        } else {
            int horas = duracao / 3600;
            int minutos = duracao % 3600;
            int segs = minutos % 60;
            minutos = minutos / 60;

            segundos = segs < 10 ? "0" + segs : String.valueOf(segs);
            String dur = minutos < 10? "0" + minutos : String.valueOf(minutos);
            tempo = dur + ":" + segundos;

            if (horas > 0) {
                tempo = horas + ":" + tempo;
            }
        }


        return tempo;
    }

    // Looks up numero through PhoneLookup and takes name, lookup key and, when found, the photo
    // from the first match. With no match, or on any exception, the returned Agenda is empty
    // rather than null, and the cursor is closed in finally on every path.
    public static Agenda getImagemContato(String numero, Context mContext) {

        Agenda agenda = new Agenda();
        Cursor cursor = null;
        try {

            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };

            cursor = mContext.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero)),
                    projection,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                String lookupKey = cursor.getString(0);
                agenda.setNome(cursor.getString(1));
                agenda.setLookupKey(lookupKey);

                Bitmap fotoDoContato = getContactPhoto(mContext, lookupKey);
                if (fotoDoContato!= null)
                    agenda.setImgBitmap(fotoDoContato);
            }

            return agenda;
        } catch (Exception e) {
            Log.e(LOG_TAG,"Erro ao obter imagem do contato", e);
            return agenda;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // Reads the photo blob from the contact's data row with the photo MIME type; the sort-order
    // string also appends LIMIT 1. Returns null when there is no row, when the blob is null, or
    // when BitmapFactory cannot decode it. The cursor is closed on both return paths.
    @Nullable
    public static Bitmap getContactPhoto(Context context, String lookupKey) {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.Data._ID};

        String selection = ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + '\'';

        String[] selectionArgs = new String[]{lookupKey};

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.Data._ID + " LIMIT 1");

        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(0);
            cursor.close();

            if (data == null) {
                return null;
            } else
                return BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        if (cursor != null)
            cursor.close();

        return null;
    }

    // Loads the bundled font from assets on each call and returns null when the asset is missing
    // or unreadable.
    @Nullable
    public static Typeface getFont(Context ctx) {
        try {
            return Typeface.createFromAsset(ctx.getAssets(), "fonts/SegoeWP-Light.ttf");
        } catch (Exception e) {
            return null;
        }
    }

    // Sets the static CSPUsuario, which is cleared on every call, to "0" plus a code from the
    // saved CSP setting. A comma-separated setting is matched against the name after "-" in
    // operadora, minus its last character, and the last matching entry wins. Example: setting
    // "21-Alpha,15-Beta" and operadora "41-Beta" match "Bet" in "15-Beta" and give "015".
    // With "Desabilitar código de operadora" on, CSPUsuario stays empty.
    private static void getCSPInserido(String operadora, Context context){
        SalvarNoAparelho salvar = new SalvarNoAparelho(context);
        String CSPAparelho = salvar.getCSPAparelho();
        CSPUsuario = "";
        if (!TextUtils.isEmpty(CSPAparelho) && !salvar.desabilitarCSP()){
            if (CSPAparelho.contains(",")) {
                String[] cspOperadora = CSPAparelho.split(",");
                if (!TextUtils.isEmpty(operadora)) {
                    // operadora must contain a '-' followed by at least one character, or the
                    // indexing and substring below throw.
                    String[] operadora_codigo = operadora.split("-");
                    operadora_codigo[1] = operadora_codigo[1].substring(0, operadora_codigo[1].length() - 1);
                    for (String csp : cspOperadora) {
                        if (csp.toLowerCase().contains(operadora_codigo[1].toLowerCase())) {
                            CSPUsuario = "0" + csp.split("-")[0].replace(" ", "");
                        }
                    }
                }
            } else if (CSPAparelho.contains("-")){
                // A single entry such as "15-Beta" gives "015". A code that already starts with
                // "0" leaves CSPUsuario empty, and so does a setting with neither ',' nor '-'.
                String CSP = CSPAparelho.split("-")[0].replace(" ", "");
                if (!CSP.startsWith("0")) {
                    CSPUsuario = "0" + CSP;
                }
            }
        }

    }

    // Tries the location providers first. With no fix, it reads the serving cell's id and area
    // code and asks ConsultaNumerosWs.RqsLocation for coordinates. Returns {latitude, longitude},
    // or null when neither source yields a position; an empty array from the service counts as
    // none.
    @Nullable
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    private static double[] getLatLongAtual(Context context){
        double[] latLong = null;
        int cid, lac;

        Location lc = getUserLocation(context);
        if (lc != null) {
            latLong = new double[2];
            latLong[0] = lc.getLatitude();
            latLong[1] = lc.getLongitude();
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            assert telephonyManager != null;
            CellLocation celloc = telephonyManager.getCellLocation();

            if (celloc != null) {
                cid = ((GsmCellLocation) celloc).getCid();
                lac = ((GsmCellLocation) celloc).getLac();

                latLong = ConsultaNumerosWs.RqsLocation(cid, lac);

                if (latLong.length <= 0) {
                    latLong = null;
                }
            }
        }
        return latLong;
    }

    // Chooses between the last known GPS and network fixes without requesting new ones. With
    // neither, the previous result in lastLocation comes back; with only one, that one is used.
    // With both, a GPS fix more than two minutes newer wins, and one more than two minutes older
    // loses to the network fix; inside that window the GPS fix is returned. Each non-null result
    // is also stored in lastLocation.
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public static Location getUserLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;

        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        //if there is no location at all, return the last one found
        if (locationGPS == null && locationNetwork == null)
            return lastLocation;

        //if there was no GPS location, return the Network one
        if (locationGPS == null)
            return lastLocation = locationNetwork;

        //if there was no Network location, return the GPS one
        if (locationNetwork == null)
            return lastLocation = locationGPS;

        boolean isSignificantlyNewer = locationGPS.getTime() -
                locationNetwork.getTime() > 120000;//two minutes

        boolean isSignificantlyOlder = locationGPS.getTime() -
                locationNetwork.getTime() < -120000;//two minutes

        boolean isNewer = locationGPS.getTime() - locationNetwork.getTime() > 0;

        //if the GPS one is significantly newer, use it
        if (isSignificantlyNewer) {
            return lastLocation = locationGPS;
        }

        //if the GPS one is significantly older, use the Network one
        if (isSignificantlyOlder) {
            return lastLocation = locationNetwork;
        }

        int accuracyDelta = (int) (locationGPS.getAccuracy() -
                locationNetwork.getAccuracy());

        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isLessAccurate = accuracyDelta > 0;

        if (isMoreAccurate) {
            return lastLocation = locationGPS;
        }

        if (isNewer && !isLessAccurate) {
            return lastLocation = locationGPS;
        }

        if (isNewer && !isSignificantlyLessAccurate) {
            return lastLocation = locationGPS;
        }

        return lastLocation = locationGPS;
    }

    @Nullable
    private static String[] getMunicioEstadoPorLocalizacao(double latitude, double longitude, Context context) {
        Geocoder geocoder = new Geocoder(context, Util.getBRLocale());
        List<Address> listaEnderecos;
        String[] municipioEstado = null;
        try {
            listaEnderecos = geocoder.getFromLocation(latitude, longitude, 1);
            if (!Util.isEmpty(listaEnderecos)) {
                String cidade = listaEnderecos.get(0).getSubAdminArea();
                String estado = getUfFromState(listaEnderecos.get(0).getAdminArea(), context);
                if ((TextUtils.isEmpty(cidade) || TextUtils.isEmpty(estado)) && !TextUtils.isEmpty(listaEnderecos.get(0).getAddressLine(1)) && listaEnderecos.get(0).getAddressLine(1).split(" - ").length == 2) {
                    String address2 = listaEnderecos.get(0).getAddressLine(1);
                    String[] cidadeEstado = address2.split(" - ");
                    cidade = cidadeEstado[0];
                    estado = cidadeEstado[1];
                }

                if (!TextUtils.isEmpty(cidade) && !TextUtils.isEmpty(estado)) {
                    municipioEstado = new String[2];
                    municipioEstado[0] = cidade;
                    municipioEstado[1] = estado;
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Erro ao buscar a cidade e o estado", e);
        }
        return municipioEstado;
    }

    // Returns the area code for the current position, or "" when no position is found or the
    // lookup ends with "99" or "999".
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public static String getDDDByLocation(Context context){
        String ddd = "";
        double[] latLong = getLatLongAtual(context);
        if (latLong != null)
            ddd = getDDDByLocation(latLong[0], latLong[1], context);

        if ("99".equals(ddd) || "999".equals(ddd)) {
            ddd = "";
        }

        return ddd;
    }

    // Starts from "99", which is also returned when city and state cannot be found or the web
    // query throws; otherwise it returns whatever consultaDDD gives.
    private static String getDDDByLocation(double lat, double lng, Context context) {
        String retorno = "99";
        String[] cidadeEstado = getMunicioEstadoPorLocalizacao(lat, lng, context);
        if (cidadeEstado != null) {
            try {
                retorno = ConsultaNumerosWs.consultaDDD(cidadeEstado[0], cidadeEstado[1]);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Erro ao buscar a cidade e o estado", e);
            }
        }

        return retorno;
    }

    // Maps a full state name to its short form using the ufs array, whose entries are
    // "name-short". The lowercased address must equal the name part exactly, so names in the array
    // must be lowercase to match. Returns null for empty input or when nothing matches.
    private static String getUfFromState(String address, Context context){
        if (TextUtils.isEmpty(address))
            return null;

        String uf = null;

        String fullStateName = address.toLowerCase();
        String[] lstUF = context.getResources().getStringArray(R.array.ufs);
        String[] stateShortName;
        for (String s : lstUF) {
            stateShortName = s.split("[-]");
            if (fullStateName.equals(stateShortName[0])) {
                uf = stateShortName[1];
                break;
            }
        }

        return uf;
    }

    // Posts a notification with sound and a one-second vibration on CHANNEL_DEFAULT under NO_ID,
    // so reusing an id replaces the earlier notification. When it is null, tapping only dismisses
    // it.
    public static void sendNotification(Context context, String titulo, String corpo, int NO_ID, Intent it) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_DEFAULT)
                        .setSmallIcon(R.mipmap.ic_launcher_new)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentTitle(titulo)
                        .setContentText(corpo)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0L, 1000L});

        if (it != null) {
            PendingIntent pItPromocao = PendingIntent.getActivity(context, 0,
                    it, 0);

            mBuilder.setContentIntent(pItPromocao);
        }

        mNotificationManager.notify(NO_ID, mBuilder.build());
    }

    // Returns the recordings folder on external storage, or null when storage permission is
    // missing, storage is not mounted, or the folder does not exist. The folder is created only on
    // writable storage; with precisaEscrita false, a read-only mount is accepted if the folder
    // already exists.
    @Nullable
    public static File getRecordingFolder(boolean precisaEscrita) {
        boolean isPermitted = ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!isPermitted)
            return null;

        String state = Environment.getExternalStorageState();
        String folderPath = "DiscadorInteligente" + File.separator + "Gravacoes";
        // a read-only storage is accepted only when writing is not required
        boolean isExternalRecordAvailable = Environment.MEDIA_MOUNTED.equals(state) || (!precisaEscrita && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        if (isExternalRecordAvailable) {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderPath);
            if (!folder.exists() && Environment.MEDIA_MOUNTED.equals(state)) {
                folder.mkdirs();
            }

            if (folder.exists()) {
                return folder;
            }
        }

        return null;
    }

    // Without dateTime, returns a regex matching any recording of that call. With dateTime, ':'
    // becomes '-' and ' ' becomes '_'. Example: phone "11987654321", id 7 and "10:05:30" give
    // "DI_11987654321_7_10-05-30.wav".
    public static String getRecordingFileName(String phone, int idLigacao, @Nullable String dateTime) {
        if (dateTime == null) {
            return String.format("DI_%s_%s_.*", phone, idLigacao);
        }

        return String.format("DI_%s_%s_%s.wav", phone, idLigacao, dateTime.replaceAll("[:]", "-").replaceAll("[ ]", "_"));
    }

    // Shows a confirm dialog in which the close button has no listener and only dismisses, while
    // positiveListener runs on delete.
    public static void showDeleteHistoryGroupDialog(Context context, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.detailed_his_dialog_title)
                .setMessage(R.string.detailed_his_dialog_message)
                .setNegativeButton(R.string.label_fechar, null)
                .setPositiveButton(R.string.label_excluir, positiveListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Returns ADS_TELEIN only when no IPBX id is saved and the ads count is 9 or more; otherwise
    // ADS_FREE.
    public static int getAdvertisementType() {
        int advertisementType = ADS_FREE;
        String IPBXId = SalvarNoAparelho.getIPBXId();
        long adsCount = SalvarNoAparelho.getAdsCount();
        if (TextUtils.isEmpty(IPBXId) && adsCount > 8) {
            advertisementType = ADS_TELEIN;
        }
        return advertisementType;
    }

    // Registers token through the ACTION_CAD_DISPOSITIVO background task. When fine location is
    // granted and geocoding succeeds, it adds "city-UF" as the LOCALIDADE extra. Location and
    // geocoding run on the calling thread before the task starts. Any exception is logged and the
    // method returns.
    public static void sendTokenToServer(Context context, String token) {
        try {
            String localidade = null;
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                double[] coord = getLatLongAtual(context);
                if (coord != null) {
                    String[] municipioEstado = getMunicioEstadoPorLocalizacao(coord[0], coord[1], context);
                    if (municipioEstado != null) {
                        localidade = municipioEstado[0] + "-" + municipioEstado[1];
                    }
                }
            }

            Bundle params = new Bundle();
            params.putString("com.privodex.Ws.extra.TOKEN", token);
            if (!TextUtils.isEmpty(localidade)) {
                params.putString("com.privodex.Ws.extra.LOCALIDADE", localidade);
            }

            WebServiceTask.start(context, ACTION_CAD_DISPOSITIVO,
                    WebServiceTelein.getInstance(), null, params);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Erro ao cadastrar dispositivo no FCM", e);
        }
    }

    public static boolean isEmailValid(String email)
    {
        //Set the email pattern string
        Pattern p = Pattern.compile("\\b(^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@([A-Za-z0-9-])+(\\.[A-Za-z0-9-]+)*((\\.[A-Za-z0-9]{2,})|(\\.[A-Za-z0-9]{2,}\\.[A-Za-z0-9]{2,}))$)\\b", Pattern.CASE_INSENSITIVE);

        return email != null && email.trim().length() != 0 && p.matcher(email).matches();
    }

    // NFD splits accented letters into a base letter and a combining mark, and removing non-ASCII
    // drops the marks, so "ação" gives "acao". Any other non-ASCII character is dropped too.
    public static String removerAcentos(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    // The delay is the whole hours left in the day, in minutes, less a random 0 to 39; the current
    // minute is ignored. At 15:00 that is 501 to 540 minutes, landing between 23:21 and midnight,
    // and at 15:59 the same delay lands 59 minutes later. REPLACE cancels a pending
    // DailyOperation, so only one stays queued.
    public static void scheduleDailyOperations() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        long nextHour = (24 - currentHour) * 60L;
        int randomNumber = new Random().nextInt(40);
        nextHour -= randomNumber;
        if (TimeUnit.MINUTES.toMillis(nextHour) <= 10_000) {
            nextHour = TimeUnit.MILLISECONDS.toMinutes(10_000);
        }

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(DailyOperationsWorker.class)
                        .setInitialDelay(nextHour, TimeUnit.MINUTES)
                        .build();
        WorkManager.getInstance().enqueueUniqueWork("DailyOperation",
                ExistingWorkPolicy.REPLACE, request);
    }

    // Runs the contacts worker once after the given number of days, replacing any pending
    // ContactsUpdate, and saves that interval.
    public static void scheduleContactsUpdate(int days) {
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(ContactsUpdateWorker.class)
                        .setInitialDelay(days, TimeUnit.DAYS)
                        .build();
        WorkManager.getInstance().enqueueUniqueWork("ContactsUpdate",
                ExistingWorkPolicy.REPLACE, request);

        SalvarNoAparelho.storeContactsUpdateInterval(days);
    }

    // The delay is (25 - hour) hours plus a random 0 to 179 minutes, so at 15:00 it is 600 to 779
    // minutes, landing between 01:00 and 03:59. REPLACE keeps a single pending HistoryUpdate.
    public static void scheduleHistoryUpdate() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        long nextHour = (25 - currentHour) * 60L;
        int randomNumber = new Random().nextInt(180);
        nextHour += randomNumber;
        if (TimeUnit.MINUTES.toMillis(nextHour) <= 10_000) {
            nextHour = TimeUnit.MILLISECONDS.toMinutes(10_000);
        }

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(HistoryUpdateWorker.class)
                        .setInitialDelay(nextHour, TimeUnit.MINUTES)
                        .build();
        WorkManager.getInstance().enqueueUniqueWork("HistoryUpdate",
                ExistingWorkPolicy.REPLACE, request);
    }

    // Appends one line, "yyyy-MM-dd HH:mm:ss - message", to filename in app-private storage, with
    // the text of object added to message when object is non-null. Every exception is swallowed,
    // so a failed write gives no sign.
    public static void writeFile(Context context, String filename, String message, @Nullable Object object) {
        if (object != null) {
            message += object.toString();
        }

        File file = new File(context.getFilesDir() + "/" + filename);
        try {
            if (!file.exists())
                file.createNewFile();

            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bWriter = new BufferedWriter(fileWriter);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Util.getBRLocale());
            Date date = new Date();
            bWriter.write(dateFormat.format(date) + " - " + message);
            bWriter.write("\n");
            bWriter.close();

        } catch (Exception ignored) {

        }
    }

    // Below Android M it returns true without checking. From M on it compares the app's package
    // name with the system's default dialer package.
    public static boolean isDefaultDialer(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Context appContext = context.getApplicationContext();
        TelecomManager telecomManager =
                (TelecomManager) appContext.getSystemService(Context.TELECOM_SERVICE);

        return appContext.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    // Builds an intent asking the user to make this app the default dialer: a dialer role request
    // on Android Q and later, and before that the change-dialer action with the package-name
    // extra. The caller must start it, and the role request reports its answer as an activity
    // result.
    public static Intent getDefaultDialerIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = appContext.getSystemService(RoleManager.class);
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
        } else {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    appContext.getPackageName());
        }
        return intent;
    }

    // Default list text: two-digit codes inside brackets, separated by commas, the shape
    // formatarNumeroParaLigacaoIPBX searches with contains.
    static String getListaNonoDigitoDefault() {
        return "[11,12,13,14,15,16,17,18,19,21,22,23,24,25,26,27,28,29,31,32,33,34,35,36,37,38,39,41," +
                "42,43,44,45,46,47,48,49,51,52,53,54,55,56,57,58,59,61,62,63,64,65,66,67,68,69," +
                "71,72,73,74,75,76,77,78,79,81,82,83,84,85,86,87,88,89,91,92,93,94,95,96,97,98,99]";
    }
}
