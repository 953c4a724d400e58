/*
 * Keeps the app's settings and small pieces of state in one private SharedPreferences file named
 * by APP_PREFS, each under a fixed key, with a getter and a setter for each. Most members are
 * static and reach the file through getSharedPreferences, which uses the application context from
 * App. The instance methods use the constructor's Context to open the same file and to show a
 * Toast when a read or write throws, returning a boolean or an empty string instead of raising the
 * error. Some values are filled in on first read: the CSP gains a leading zero, the SME prefix set
 * falls back to a resource array, and the server history sync point starts at the current
 * timestamp. Dial statistics are kept as one JSON object with a count per day, updated on a
 * background task.
 */
package com.privodex.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.DateUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.principal.R;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Every method reads and writes the same preferences file, so a key written by one method can be
 * read by another. The stored key strings, not the constant names, identify the data on the
 * device: changing a string loses the value saved under the old one.
 */
public class SalvarNoAparelho {
    /**
     * Log tag used by the dial statistics task in addDiscagem.
     */
    protected static final String LOG_TAG = "SalvarNoAparelho";
    /**
     * Name of the single preferences file. The instance methods open it with the constructor's
     * Context and getSharedPreferences opens it with App's context, and both reach the same file.
     */
    private static final String APP_PREFS = "APP_PREFS";
    private static final String PREFS_VERSION_CODE = "PREFS_VERSION_CODE";
    private static final String PREFS_POSICAO_TOAST_ENTRANTE = "PREF_POSICAO_TOAST_ENTRANTE";
    private static final String PREFS_POSICAO_TOAST_SAINTE = "PREF_POSICAO_TOAST_SAINTE";
    private static final String PREFS_PREFIXOS_SME = "PREF_PREFIXOS_SME";
    private static final String PREFS_ATIVAR_IPBX = "PREF_ATIVAR_IPBX";
    private static final String PREFS_ENABLE_DDD_CALL_LOCATION = "PREFS_ENABLE_DDD_CALL_LOCATION";
    /**
     * Key for the user's IPBX id. It is distinct from PREFS_IPBX_ID below, whose string has the
     * words in a different order, and isIPBXAtivado reads this one.
     */
    private static final String PREFS_USER_IPBX_ID = "PREF_IPBX_ID";
    private static final String PREFS_USER_IPBX_SECRET = "PREF_IPBX_SECRET";
    private static final String PREFS_IPBX_ID = "PREF_ID_IPBX";
    private static final String PREFS_USER_INFO_IPBX = "PREFS_USER_INFO_IPBX";
    private static final String PREFS_TEXTO_BOTAO_IPBX = "PREFS_TEXTO_BOTAO_IPBX";
    private static final String PREFS_LAST_SYNC_CONTACTS_IPBX = "PREFS_LAST_SYNC_CONTACTS_IPBX";
    private static final String PREFS_LAST_SYNC_HISTORY_IPBX = "PREFS_LAST_SYNC_HISTORY_IPBX";
    private static final String PREFS_LAST_SYNC_HISTORY_IPBX_SERVER = "PREFS_LAST_SYNC_HISTORY_IPBX_SERVER";
    private static final String PREFS_LAST_SYNC_MESSAGES = "PREFS_LAST_SYNC_MESSAGES";
    private static final String PREFS_LAST_SYNC_ADS = "PREFS_LAST_SYNC_ADS";
    private static final String PREFS_ESTATISTICA_DISCAGEM = "PREFS_ESTATISTICA_DISCAGEM";
    private static final String PREFS_DISPOSITIVO_CADASTRADO = "PREFS_DISPOSITIVO_CADASTRADO";
    private static final String PREFS_REGISTRED_VERSION_CODE = "PREFS_REGISTRED_VERSION_CODE";
    private static final String PREFS_TIMESTAMP_DIFF = "PREFS_TIMESTAMP_DIFF";
    private static final String PREFS_REVIEW_AVAILABLE = "PREFS_REVIEW_AVAILABLE";
    private static final String PREFS_REVIEWED_LAST_CALL = "PREFS_REVIEWED_LAST_CALL";
    private static final String PREFS_REVIEW_NUMBER_DATE = "PREFS_REVIEW_NUMBER_DATE";
    private static final String PREFS_ENABLE_CALLTHRU = "PREFS_ENABLE_CALLTHRU";
    private static final String PREFS_CALLTHRU_DIAL_NUMBER = "PREFS_CALLTHRU_DIAL_NUMBER";
    private static final String PREFS_CALLTHRU_WAIT_TIME = "PREFS_CALLTHRU_WAIT_TIME";
    private static final String PREFS_CALLTHRU_MODE = "PREFS_CALLTHRU_MODE";
    private static final String PREFS_LAST_NUMBER = "PREFS_LAST_NUMBER";
    private static final String PREFS_BANNER_CLICK = "PREFS_BANNER_CLICK";
    private static final String PREFS_ENABLE_RECORDING_DATE = "PREFS_DATE";
    /**
     * Public, so code outside this class can read the same value by key.
     */
    public static final String PREFS_DDD_LIGACAO = "DDD_ligacao";
    public static final String PREFS_TEMPO_DDD_LIGACAO = "hora_ddd";
    private static final String PREFS_ADS_COUNT = "PREFS_ADS_COUNT";
    private static final String PREFS_LOCAL_CALL_FORMAT = "PREFS_LOCAL_CALL_FORMAT";
    /**
     * Used only by the instance methods, to open the preferences file when writing and to show
     * error Toasts.
     */
    private Context context;

    public SalvarNoAparelho(Context ctx) {
        this.context = ctx;
    }

    // ----------------------------------------------------------------------------------------
    // Agenda
    // ----------------------------------------------------------------------------------------
    public static boolean isPrimeiraVezConsultaAgenda() {
        // On a fresh install neither key exists, so the defaults make this true. Once
        // inserirAtualizarAgenda has stored agenda_atualizada as true, the result is false
        // whatever primeiraVez_agenda holds.
        SharedPreferences prefs = getSharedPreferences();

        return !prefs.getBoolean("agenda_atualizada", false) &&
                prefs.getBoolean("primeiraVez_agenda", true);
    }

    /**
     * Returns false and logs the exception if the write throws; otherwise returns true without
     * waiting for the data to reach disk, unless this is the first write of the key.
     */
    public boolean inserirPrimeiraVezAgenda(boolean isPrimeiraVez) {
        try {
            SharedPreferences pref = getSharedPreferences();
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("primeiraVez_agenda", isPrimeiraVez);

            // contains sees only values already in the file, not the edit pending in this editor.
            // The first write of the key goes through commit, which blocks until it is saved;
            // later writes use apply, which updates memory at once and saves in the background.
            if (pref.contains("primeiraVez_agenda"))
                editor.apply();
            else
                editor.commit();

            return true;

        } catch (Exception e) {
            Log.e(SalvarNoAparelho.class.getSimpleName(), e.getMessage(), e);
            return false;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Histórico
    // ----------------------------------------------------------------------------------------
    public static boolean isHistoricoAtualizado() {
        SharedPreferences prefs = getSharedPreferences();

        // Defaults to false, so history counts as not updated until sinalizarAtualizacaoHistorico
        // stores true under this key.
        return prefs.getBoolean("primeiraVez_historico", false);
    }

    public static void sinalizarAtualizacaoHistorico(boolean atualizado) {
        SharedPreferences prefs = getSharedPreferences();
        // apply makes the value visible to reads in this process at once, while the disk write
        // finishes later.
        prefs.edit().putBoolean("primeiraVez_historico", atualizado).apply();
    }

    // ----------------------------------------------------------------------------------------
    // DDD Ligação
    // ----------------------------------------------------------------------------------------
    public boolean inserirDDDLigacaoAparelho(String ddd) {
        try {
            // Opens the same file that getSharedPreferences returns, but through the instance's
            // Context, which must therefore be non-null.
            SharedPreferences pref = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREFS_DDD_LIGACAO, ddd);

            // Same first-write-commits, later-writes-apply rule as inserirPrimeiraVezAgenda.
            if (pref.contains(PREFS_DDD_LIGACAO))
                editor.apply();
            else
                editor.commit();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // The Toast reports the failure to the user, and the caller also gets false.
            Toast.makeText(context, "Erro ao salvar DDD Ligação ao " +
                    "aparelho, selecione novamente", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Returns an empty string both when no DDD has been stored and when reading throws, so callers
     * cannot tell these cases apart.
     */
    public String getDDDLigacao() {
        try {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getString(PREFS_DDD_LIGACAO, "");

        } catch (Exception e) {
            Toast.makeText(context, "Houve um erro ao recuperar " +
                    "DDD Ligação, tente mais tarde", Toast.LENGTH_LONG).show();
            return "";
        }
    }

    // ----------------------------------------------------------------------------------------
    // DDD
    // ----------------------------------------------------------------------------------------
    public boolean inserirDDDAparelho(String ddd) {
        try {
            SharedPreferences pref = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("DDD", ddd);

            if (pref.contains("DDD"))
                editor.apply();
            else
                editor.commit();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Erro ao salvar DDD ao " +
                    "aparelho, selecione novamente", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Returns an empty string when no DDD is stored or when reading fails, and shows a Toast only
     * in the second case.
     */
    public String verificaDDD() {
        try {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getString("DDD", "");

        } catch (Exception e) {
            Toast.makeText(context, "Houve um erro ao recuperar " +
                    "DDD, tente mais tarde", Toast.LENGTH_LONG).show();
            return "";
        }
    }

    // ----------------------------------------------------------------------------------------
    // CSP
    // ----------------------------------------------------------------------------------------
    public boolean inserirCSPAparelho(String csp) {
        try {
            SharedPreferences pref = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("CSP", csp);

            // Same first-write-commits, later-writes-apply rule as the other inserir methods.
            if (pref.contains("CSP"))
                editor.apply();
            else
                editor.commit();

            return true;

        } catch (Exception e) {
            Toast.makeText(context, "Erro ao salvar CSP ao " +
                    "aparelho, selecione novamente", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Returns an empty string when no CSP is stored or when reading throws.
     */
    public String getCSPAparelho() {
        String CSP = "";
        try {
            SharedPreferences prefs = getSharedPreferences();
            if (prefs.contains("CSP")) {
                CSP = prefs.getString("CSP", "");
                // CSP salvo com 2 dígitos recebe o 0 inicial
                // e é salvo novamente com 3 dígitos.
                if (CSP.length() == 2) {
                    CSP = "0" + CSP;
                    // The return value of this write is ignored, so a failed write still returns
                    // the padded value, after inserirCSPAparelho has shown its own Toast.
                    inserirCSPAparelho(CSP);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Houve um erro ao recuperar " +
                    "CSP, tente mais tarde", Toast.LENGTH_LONG).show();
        }
        return CSP;
    }

    /**
     * Returns true only on the first call after install, or after the key is cleared, and stores
     * false so every later call returns false. The read and the write are separate steps, not one
     * atomic operation.
     */
    public static boolean wasNotScheduled() {
        SharedPreferences prefs = getSharedPreferences();
        boolean first = prefs.getBoolean("scheduled_tasks", true);
        if (first)
            prefs.edit().putBoolean("scheduled_tasks", false).apply();
        return first;
    }

    // ----------------------------------------------------------------------------------------
    // Intervalo para atualização da agenda
    // ----------------------------------------------------------------------------------------
    public static void storeContactsUpdateInterval(int dias) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putInt("dataAtualizacao", dias).apply();
    }

    /**
     * Returns 0 when no interval has been stored.
     */
    public static int getContactsUpdateInterval() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt("dataAtualizacao", 0);
    }

    // ----------------------------------------------------------------------------------------
    // Agenda
    // ----------------------------------------------------------------------------------------
    public static boolean agendaAtualizada() {
        SharedPreferences prefs = getSharedPreferences();
        // Only inserirAtualizarAgenda in this class sets this flag, and it only ever sets it to
        // true.
        return prefs.getBoolean("agenda_atualizada", false);
    }

    /**
     * The annotation only silences a lint check. The edit is saved by commit, which writes
     * synchronously and whose result is ignored.
     */
    @SuppressLint("CommitPrefEdits")
    public void inserirAtualizarAgenda() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("agenda_atualizada", true);
        ed.commit();
    }

    // ----------------------------------------------------------------------------------------
    // Desabilitar Requisição CSP/CPS
    // ----------------------------------------------------------------------------------------
    public boolean desabilitarCSP() {
        // Defaults to false, so CSP requests stay enabled until inserirOpcaoDesabilitarCSP stores
        // true.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean("desabilitar_csp", false);
    }

    /**
     * Writes with a synchronous commit, like inserirAtualizarAgenda.
     */
    @SuppressLint("CommitPrefEdits")
    public void inserirOpcaoDesabilitarCSP(boolean desabilitar) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("desabilitar_csp", desabilitar);
        ed.commit();
    }

    // ----------------------------------------------------------------------------------------
    // Desabilitar Áudio Discagem
    // ----------------------------------------------------------------------------------------
    public static boolean isAudioDisabled() {
        // Defaults to false, so dialing audio is on until inserirOpcaoDesabilitarAudio stores
        // true.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean("desabilitar_audio", false);
    }

    /**
     * Synchronous commit; its boolean result is not checked.
     */
    @SuppressLint("CommitPrefEdits")
    public void inserirOpcaoDesabilitarAudio(boolean desabilitar) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("desabilitar_audio", desabilitar);
        ed.commit();
    }

    // ----------------------------------------------------------------------------------------
    // Operadoras Áudio Discagem
    // ----------------------------------------------------------------------------------------
    public boolean inserirOperadorasAudio(String opAudio) {
        try {
            SharedPreferences pref = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("operadoras_audio", opAudio);

            // First write commits synchronously; later writes use apply.
            if (pref.contains("operadoras_audio"))
                editor.apply();
            else
                editor.commit();

            return true;

        } catch (Exception e) {
            Toast.makeText(context, "Erro ao salvar CSP ao aparelho, " +
                    "selecione novamente", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Static counterpart to the instance writer above; returns an empty string when nothing has
     * been stored.
     */
    public static String getOperadorasAudio() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("operadoras_audio", "");
    }

    // ----------------------------------------------------------------------------------------
    // Nono Dígito
    // ----------------------------------------------------------------------------------------
    String getListaNonoDigito() {
        String listaNonoDigito = "";
        try {
            SharedPreferences prefs = getSharedPreferences();
            // The default list is used while no list has been saved.
            listaNonoDigito = prefs.getString("listaNonoDigito", Common.getListaNonoDigitoDefault());
        } catch (Exception e) {
            Toast.makeText(context, "Houve um erro ao recuperar a lista de " +
                    "nono digito, tente mais tarde", Toast.LENGTH_LONG).show();
        }
        // An empty string means reading it failed.
        return listaNonoDigito;
    }

    // ----------------------------------------------------------------------------------------
    // Atualização DDD
    // ----------------------------------------------------------------------------------------
    public boolean inserirHoraDDD(String hora) {
        // Opens the file through the instance's Context, then uses the same first-write-commits,
        // later-writes-apply rule as the other inserir methods.
        try {
            SharedPreferences pref = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREFS_TEMPO_DDD_LIGACAO, hora);
            if (pref.contains(PREFS_TEMPO_DDD_LIGACAO))
                editor.apply();
            else
                editor.commit();

            return true;

        } catch (Exception e) {
            // On failure the user sees a Toast and the caller gets false.
            Toast.makeText(context, "Erro ao salvar a atualização do DDD no aparelho, tente mais tarde.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Returns an empty string when the key is absent or the read fails, so callers cannot tell
     * these apart.
     */
    public String getHoraDDD() {
        String hora_ddd = "";
        try {
            SharedPreferences prefs = getSharedPreferences();
            // The contains check is redundant with getString's default but does not change the
            // result: an absent key yields an empty string either way.
            if (prefs.contains(PREFS_TEMPO_DDD_LIGACAO)) {
                hora_ddd = prefs.getString(PREFS_TEMPO_DDD_LIGACAO, "");
            }
        } catch (Exception e) {
            Toast.makeText(context, "Houve um erro ao recuperar a atualização " +
                    "do DDD, tente mais tarde", Toast.LENGTH_LONG).show();
        }
        return hora_ddd;
    }

    // ----------------------------------------------------------------------------------------
    // Último número discado
    // ----------------------------------------------------------------------------------------
    public static String getLastNumberCalled() {
        // Passes the stored value through Common.getOnlyNumber with the saved SME prefix set. If
        // that returns empty, the stored text is returned unchanged.
        SharedPreferences prefs = getSharedPreferences();
        String lastNumber = prefs.getString(PREFS_LAST_NUMBER, "");
        String numero = Common.getOnlyNumber(lastNumber, true, false,
                prefs.getStringSet(PREFS_PREFIXOS_SME, new HashSet<>()), null);
        if (TextUtils.isEmpty(numero)) {
            numero = lastNumber;
        }
        return numero;
    }

    /**
     * Stores the number already passed through Common.getOnlyNumber with the saved prefixes,
     * falling back to the raw input when that yields nothing. getLastNumberCalled applies the same
     * step again on read.
     */
    public static void storeLastNumberCalled(String numero) {
        SharedPreferences prefs = getSharedPreferences();
        String lastNumber = Common.getOnlyNumber(numero, true, false,
                prefs.getStringSet(PREFS_PREFIXOS_SME, new HashSet<>()), null);
        if (TextUtils.isEmpty(lastNumber)) {
            lastNumber = numero;
        }
        prefs.edit()
                .putString(PREFS_LAST_NUMBER, lastNumber)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Código da última versão instalada do app
    // ----------------------------------------------------------------------------------------
    public static int getLastVersionCode() {
        // Returns 0 when storeCurrentVersionCode has never run. Comparing this with the current
        // version code is how a caller can detect a first run or an upgrade.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(PREFS_VERSION_CODE, 0);
    }

    /**
     * Overwrites the stored code with the running app's version code from AndroidUtil.
     */
    public static void storeCurrentVersionCode() {
        int versionCode = AndroidUtil.getAppVersionCode();
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putInt(PREFS_VERSION_CODE, versionCode)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Último valor utilizado para posição do Toast de ligação recebida
    // ----------------------------------------------------------------------------------------
    public static String getPosicaoToastLigacaoRecebida() {
        // Returns an empty string when no position has been saved. The value is whatever string
        // the caller stored.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_POSICAO_TOAST_ENTRANTE, "");
    }

    public static void storePosicaoToastLigacaoRecebida(String posicao) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_POSICAO_TOAST_ENTRANTE, posicao)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Último valor utilizado para posição do Toast de ligação realizada
    // ----------------------------------------------------------------------------------------
    public static String getPosicaoToastLigacaoRealizada() {
        // Same as the incoming-call position, but for outgoing calls and under its own key.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_POSICAO_TOAST_SAINTE, "");
    }

    public static void storePosicaoToastLigacaoRealizada(String posicao) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_POSICAO_TOAST_SAINTE, posicao)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Lista de Prefixos SME
    // ----------------------------------------------------------------------------------------
    public static Set<String> getPrefixosSME() {
        // Copies the stored set, because the set returned by getStringSet must not be modified,
        // while the caller may change the copy.
        SharedPreferences prefs = getSharedPreferences();
        Set<String> prefixos = new HashSet<>(prefs.getStringSet(PREFS_PREFIXOS_SME, new HashSet<>()));
        // When nothing is stored, or the stored set is empty, the default array from resources is
        // added and saved, so later calls read it from the file. If that array is also empty, the
        // result is empty and the check repeats on every call.
        if (Util.isEmpty(prefixos)) {
            String[] padrao = App.getContext().getResources().getStringArray(R.array.prefixos_sme_padrao);
            prefixos.addAll(Arrays.asList(padrao));
            storePrefixosSME(prefixos);
        }
        return prefixos;
    }

    /**
     * Replaces the whole stored set. Both getLastNumberCalled and storeLastNumberCalled read this
     * key.
     */
    public static void storePrefixosSME(Set<String> prefixos) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putStringSet(PREFS_PREFIXOS_SME, prefixos)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Ativar IPBX
    // ----------------------------------------------------------------------------------------
    public static boolean isAtivarIPBX() {
        SharedPreferences prefs = getSharedPreferences();
        // Only the user's switch; isIPBXAtivado also requires a registered user id.
        return prefs.getBoolean(PREFS_ATIVAR_IPBX, false);
    }

    /**
     * True only when the switch is on and a non-empty IPBX user id is stored. For example, a
     * switch set to true with no id saved yields false.
     */
    public static boolean isIPBXAtivado() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(PREFS_ATIVAR_IPBX, false) &&
                !TextUtils.isEmpty(prefs.getString(PREFS_USER_IPBX_ID, null));
    }

    /**
     * Written with a synchronous commit, so the new value is on disk before the method returns.
     */
    @SuppressLint("CommitPrefEdits")
    public static void storeAtivarIPBX(boolean ativarIPBX) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putBoolean(PREFS_ATIVAR_IPBX, ativarIPBX)
                .commit();
    }

    // ----------------------------------------------------------------------------------------
    // Usar o DDD da localização nas ligações
    // ----------------------------------------------------------------------------------------
    public static boolean isCallDDDByLocation() {
        SharedPreferences prefs = getSharedPreferences();
        // Defaults to true, so the location DDD is used until storeCallDDDByLocation stores false.
        return prefs.getBoolean(PREFS_ENABLE_DDD_CALL_LOCATION, true);
    }

    public static void storeCallDDDByLocation(boolean habilitar) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putBoolean(PREFS_ENABLE_DDD_CALL_LOCATION, habilitar)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Id & Secret do usuário registrado no IPBX
    // ----------------------------------------------------------------------------------------
    public static String getUserIPBXId() {
        // Returns an empty string when no id is stored. isIPBXAtivado uses a null default for the
        // same key, and treats null and empty alike.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_USER_IPBX_ID, "");
    }

    /**
     * Synchronous commit, so the id is saved before isIPBXAtivado or other readers run afterwards.
     */
    @SuppressLint("CommitPrefEdits")
    public static void storeUserIPBXId(String userIPBXId) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(PREFS_USER_IPBX_ID, userIPBXId);
        prefsEditor.commit();
    }

    /**
     * The stored string is passed through AESCrypto.descriptografar. Its result for an empty
     * string, the value read when no secret has been saved, depends on that method.
     */
    public static String getUserIPBXSecret() {
        SharedPreferences prefs = getSharedPreferences();
        String secret = prefs.getString(PREFS_USER_IPBX_SECRET, "");
        secret = AESCrypto.descriptografar(secret);
        return secret;
    }

    /**
     * The secret is transformed by AESCrypto.criptografar before saving, and only
     * getUserIPBXSecret reverses it, so the key must be written only through this method.
     */
    @SuppressLint("CommitPrefEdits")
    public static void storeUserIPBXSecret(String userIPBXSecret) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        userIPBXSecret = AESCrypto.criptografar(userIPBXSecret);
        prefsEditor.putString(PREFS_USER_IPBX_SECRET, userIPBXSecret);
        prefsEditor.commit();
    }

    // ----------------------------------------------------------------------------------------
    // Id do IPBX
    // ----------------------------------------------------------------------------------------
    public static String getIPBXId() {
        // Returns an empty string when no id is stored. This key is separate from the user's IPBX
        // id.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_IPBX_ID, "");
    }

    /**
     * Synchronous commit; the result is ignored.
     */
    @SuppressLint("CommitPrefEdits")
    public static void storeIPBXId(String ipbx_id) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_IPBX_ID, ipbx_id)
                .commit();
    }

    // ----------------------------------------------------------------------------------------
    // Informações do usuário no IPBX
    // ----------------------------------------------------------------------------------------
    public static String getUserInfoIPBX() {
        // Returns the stored string as is, or an empty string when absent. Any parsing of it
        // happens elsewhere.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_USER_INFO_IPBX, "");
    }

    public static void storeUserInfoIPBX(String ipbx) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_USER_INFO_IPBX, ipbx)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Texto botão de acesso ao recurso do IPBX
    // ----------------------------------------------------------------------------------------
    public static String getTextoBotaoIPBX() {
        // An empty string is returned when no text is stored.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_TEXTO_BOTAO_IPBX, "");
    }

    public static void storeTextoBotaoIPBX(String texto) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_TEXTO_BOTAO_IPBX, texto)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Última sincronização de contatos do IPBX
    // ----------------------------------------------------------------------------------------
    public static long getLastSyncIPBXContact() {
        // Returns 0 when no sync has been recorded. The stored long is whatever the caller passed.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong(PREFS_LAST_SYNC_CONTACTS_IPBX, 0);
    }

    /**
     * The Long is unboxed for putLong, so passing null throws NullPointerException.
     */
    public static void storeLastSyncIPBXContact(Long timestamp) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putLong(PREFS_LAST_SYNC_CONTACTS_IPBX, timestamp)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Última sincronização do histórico do IPBX
    // ----------------------------------------------------------------------------------------
    public static long getLastSyncIPBXHistory() {
        // Returns 0 until a history sync time has been stored.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong(PREFS_LAST_SYNC_HISTORY_IPBX, 0);
    }

    /**
     * Like storeLastSyncIPBXContact, a null argument fails on unboxing.
     */
    public static void storeLastSyncIPBXHistory(Long timestamp) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putLong(PREFS_LAST_SYNC_HISTORY_IPBX, timestamp)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Última sincronização do histórico do IPBX com o servidor
    // ----------------------------------------------------------------------------------------
    public static String getLastSyncIPBXHistoryFromServer() {
        // Reads with a null default so that both a missing and an empty value lead to
        // initialization below.
        SharedPreferences prefs = getSharedPreferences();
        String ultimaSincronizacao = prefs.getString(PREFS_LAST_SYNC_HISTORY_IPBX_SERVER, null);
        // On the first read the sync point becomes the current time, as formatted by
        // DateUtil.getTimestampAsString(true), and it is stored, so later reads return that same
        // value until it is replaced.
        if (TextUtils.isEmpty(ultimaSincronizacao)) {
            ultimaSincronizacao = DateUtil.getTimestampAsString(true);
            storeLastSyncIPBXHistoryFromServer(ultimaSincronizacao);
        }
        return ultimaSincronizacao;
    }

    public static void storeLastSyncIPBXHistoryFromServer(String ultimaSincronizacao) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_LAST_SYNC_HISTORY_IPBX_SERVER, ultimaSincronizacao)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Última sincronização da lista de anúncios
    // ----------------------------------------------------------------------------------------
    public static String getLastSyncAds() {
        // Unlike the history sync above, a missing value is returned as null and nothing is
        // initialized.
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_LAST_SYNC_ADS, null);
    }

    public static void storeLastSyncAds(String ultimaSincronizacao) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_LAST_SYNC_ADS, ultimaSincronizacao)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Estatística da quantidade de ligações por dia
    // ----------------------------------------------------------------------------------------
    public static String getEstatisticaDiscagem() {
        SharedPreferences prefs = getSharedPreferences();
        // The default is the text of an empty JSON object, so new JSONObject in addDiscagem can
        // parse it on first use.
        return prefs.getString(PREFS_ESTATISTICA_DISCAGEM, "{}");
    }

    /**
     * Replaces the whole JSON text. addDiscagem writes here after incrementing one day's count.
     */
    public static void storeEstatisticaDiscagem(String estatistica) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_ESTATISTICA_DISCAGEM, estatistica)
                .apply();
    }

    /**
     * Runs the update on an AsyncTask, so this returns at once and the count is saved later. Tasks
     * started with execute run one after another on AsyncTask's default serial executor.
     */
    public static void addDiscagem() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // The key is the current date in yyyy-MM-dd form, so all dials on the same day
                // share one counter.
                addDiscagem(DateUtil.format(new Date(), "yyyy-MM-dd"));
                return null;
            }

            // synchronized locks this task object. Each call to the outer addDiscagem creates a
            // new task, so the lock does not span separate calls.
            private synchronized void addDiscagem(String key) {
                String estatisticaDiscagem = SalvarNoAparelho.getEstatisticaDiscagem();
                try {
                    JSONObject jsonStats = new JSONObject(estatisticaDiscagem);
                    // For example, a stored count of 4 under today's key becomes 5, and a day with
                    // no key yet starts at 1. Keys of earlier days are kept, so the object gains
                    // one entry per day on which a call is counted.
                    if (jsonStats.has(key)) {
                        int quantidadeDiscagens = jsonStats.getInt(key) + 1;
                        jsonStats.put(key, quantidadeDiscagens);
                    } else {
                        jsonStats.put(key, 1);
                    }
                    SalvarNoAparelho.storeEstatisticaDiscagem(jsonStats.toString());
                } catch (Exception e) {
                    // If the stored text is not valid JSON, or the value under the key is not an
                    // int, the error is logged and the statistics are left unchanged.
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }.execute();
    }

    // ----------------------------------------------------------------------------------------
    // Última sincronização de mensagens
    // ----------------------------------------------------------------------------------------
    public static String getLastSyncMessages() {
        SharedPreferences prefs = getSharedPreferences();
        // Returns an empty string when nothing has been stored.
        return prefs.getString(PREFS_LAST_SYNC_MESSAGES, "");
    }

    public static void storeLastSyncMessages(String mensagens) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_LAST_SYNC_MESSAGES, mensagens)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Indica se o dispositivo já foi cadastrado na versão atual do app
    // ----------------------------------------------------------------------------------------
    public static boolean isDispositivoNaoCadastrado() {
        // True when the device has never been marked as registered, or when it was registered
        // under a different app version code. For example, a device registered at version 10 reads
        // true again after an update to 11, until storeDispositivoCadastrado(true) runs.
        SharedPreferences prefs = getSharedPreferences();

        boolean naoCadastrado = !prefs.getBoolean(PREFS_DISPOSITIVO_CADASTRADO, false);
        int versaoCadastrada = prefs.getInt(PREFS_REGISTRED_VERSION_CODE, 0);
        int versaoAtual = AndroidUtil.getAppVersionCode();

        // A stored version of 0, the default, differs from the running version code whenever that
        // code is non-zero.
        return versaoCadastrada != versaoAtual || naoCadastrado;
    }

    /**
     * Records the current version code only when marking as registered. Passing false leaves the
     * old version code in place, but the flag alone already makes isDispositivoNaoCadastrado true.
     */
    public static void storeDispositivoCadastrado(boolean cadastrado) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_DISPOSITIVO_CADASTRADO, cadastrado);
        // The flag and the version code are saved in one apply, so readers see both change
        // together.
        if (cadastrado) {
            editor.putInt(PREFS_REGISTRED_VERSION_CODE, AndroidUtil.getAppVersionCode());
        }
        editor.apply();
    }

    // ----------------------------------------------------------------------------------------
    // Diferença de timestamp
    // ----------------------------------------------------------------------------------------
    public static long getTimestampDiff() {
        SharedPreferences prefs = getSharedPreferences();
        // Returns 0 until a difference has been stored. The meaning and units of the value are set
        // by the callers.
        return prefs.getLong(PREFS_TIMESTAMP_DIFF, 0);
    }

    public static void storeTimestampDiff(long diff) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putLong(PREFS_TIMESTAMP_DIFF, diff)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Precisar avaliar a última ligação realizada
    // ----------------------------------------------------------------------------------------
    public static boolean precisarAvaliar() {
        // Needs both flags: review support, which defaults to false, and not yet reviewed. Because
        // the reviewed flag defaults to true, nothing is pending until storeNumeroDataAvaliacao
        // sets it to false.
        SharedPreferences prefs = getSharedPreferences();
        boolean suportaAvaliar = prefs.getBoolean(PREFS_REVIEW_AVAILABLE, false);
        boolean jaAvaliouAntes = prefs.getBoolean(PREFS_REVIEWED_LAST_CALL, true);

        return suportaAvaliar && !jaAvaliouAntes;
    }

    /**
     * Storing false makes precisarAvaliar false and getNumeroDataAvaliacao return null, whatever
     * the other flags hold.
     */
    public static void storeSuportaAvaliacao(boolean suportaAvaliacao) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putBoolean(PREFS_REVIEW_AVAILABLE, suportaAvaliacao)
                .apply();
    }

    /**
     * Storing true clears the pending review, so precisarAvaliar returns false until the next
     * storeNumeroDataAvaliacao.
     */
    public static void storeLigacaoAvaliada(boolean avaliada) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putBoolean(PREFS_REVIEWED_LAST_CALL, avaliada)
                .apply();
    }

    /**
     * Returns null when review support is off. Otherwise the stored string is split at each hash
     * sign, for example 555#ts gives the two parts 555 and ts. With nothing stored the result is
     * the two literal strings null and null.
     */
    @Nullable
    public static String[] getNumeroDataAvaliacao() {
        SharedPreferences prefs = getSharedPreferences();
        boolean podeAvaliar = prefs.getBoolean(PREFS_REVIEW_AVAILABLE, false);
        if (podeAvaliar) {
            String numeroData = prefs.getString(PREFS_REVIEW_NUMBER_DATE, "null#null");
            // A number that itself contains a hash sign yields more than two parts, and trailing
            // empty parts are dropped by split.
            return numeroData.split("[#]");
        }
        return null;
    }

    /**
     * Saves the number with the current timestamp, joined by a hash sign, and in the same apply
     * marks the call as not reviewed, which makes precisarAvaliar true when review support is on.
     */
    public static void storeNumeroDataAvaliacao(String numero) {
        SharedPreferences prefs = getSharedPreferences();
        String numeroData = numero + "#" + DateUtil.getTimestampAsString(true);
        prefs.edit()
                .putString(PREFS_REVIEW_NUMBER_DATE, numeroData)
                .putBoolean(PREFS_REVIEWED_LAST_CALL, false)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Ativar CallThru
    // ----------------------------------------------------------------------------------------
    public static boolean isEnableCallthru() {
        SharedPreferences prefs = getSharedPreferences();
        // Defaults to false; storeEnableCallthru writes with a synchronous commit.
        return prefs.getBoolean(PREFS_ENABLE_CALLTHRU, false);
    }

    /**
     * Committed synchronously, like the other enable switches that use commit.
     */
    @SuppressLint("CommitPrefEdits")
    public static void storeEnableCallthru(boolean enable) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putBoolean(PREFS_ENABLE_CALLTHRU, enable)
                .commit();
    }

    // ----------------------------------------------------------------------------------------
    // Número do CallThru
    // ----------------------------------------------------------------------------------------
    public static String getCallthruDialNumber() {
        SharedPreferences prefs = getSharedPreferences();
        // Returns an empty string when no number is stored.
        return prefs.getString(PREFS_CALLTHRU_DIAL_NUMBER, "");
    }

    public static void storeCallthruDialNumber(String numero) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_CALLTHRU_DIAL_NUMBER, numero)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Tempo de espera do CallThru
    // ----------------------------------------------------------------------------------------
    public static int getCallthruWaitTime() {
        SharedPreferences prefs = getSharedPreferences();
        // Defaults to 3 when nothing is stored. The setter's parameter name gives the unit as
        // seconds.
        return prefs.getInt(PREFS_CALLTHRU_WAIT_TIME, 3);
    }

    public static void storeCallthruWaitTime(int segundos) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putInt(PREFS_CALLTHRU_WAIT_TIME, segundos)
                .apply();
    }

    // ----------------------------------------------------------------------------------------
    // Modo de execução do CallThru
    // ----------------------------------------------------------------------------------------
    public static String getCallthruMode() {
        SharedPreferences prefs = getSharedPreferences();
        // Defaults to the literal Ambos when no mode is stored. Other mode strings come from
        // callers.
        return prefs.getString(PREFS_CALLTHRU_MODE, "Ambos");
    }

    public static void storeCallthruMode(String mode) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_CALLTHRU_MODE, mode)
                .apply();
    }

    /**
     * The date is kept as the string the caller passed, or an empty string when none has been
     * stored.
     */
    public static String getBannerClickDate() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_BANNER_CLICK, "");
    }

    public static void storeBannerClickDate(String date) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_BANNER_CLICK, date)
                .apply();
    }

    /**
     * Returns null when no date is stored. The key string is PREFS_DATE, not the constant's name.
     */
    @Nullable
    public static String getRecorgingEnableDate() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PREFS_ENABLE_RECORDING_DATE, null);
    }

    public static void storeRecordingEnableDate(String date) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putString(PREFS_ENABLE_RECORDING_DATE, date)
                .apply();
    }

    /**
     * Returns 0 until increaseAdsCount has run.
     */
    public static long getAdsCount() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong(PREFS_ADS_COUNT, 0);
    }

    /**
     * Passing true sets the count to 0. Passing false adds one to the stored value, for example 2
     * becomes 3. The read and the write are separate steps.
     */
    public static void increaseAdsCount(boolean reset) {
        SharedPreferences prefs = getSharedPreferences();
        long value = 0;
        if (!reset) {
            value = prefs.getLong(PREFS_ADS_COUNT, 0) + 1;
        }
        prefs.edit()
                .putLong(PREFS_ADS_COUNT, value)
                .apply();
    }

    /**
     * Used by every static method. It relies on App.getContext() being set, and Android returns
     * the same SharedPreferences object for the same name within a process, so values saved with
     * apply are visible at once to reads here and in the instance methods.
     */
    public static SharedPreferences getSharedPreferences() {
        return App.getContext().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLocalCallFormat() {
        SharedPreferences prefs = getSharedPreferences();
        // Defaults to true, so the local call format is used until storeLocalCallFormat stores
        // false.
        return prefs.getBoolean(PREFS_LOCAL_CALL_FORMAT, true);
    }

    public static void storeLocalCallFormat(boolean local) {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putBoolean(PREFS_LOCAL_CALL_FORMAT, local)
                .apply();
    }
}
