package com.privodex.listeners;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.dao.WebService;
import br.com.telein.androidframework.net.Connection;

import com.google.common.io.PatternFilenameFilter;
import com.privodex.dao.HistoricoDao;
import com.privodex.models.Historico;
import com.privodex.principal.R;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Singleton command runner. Each command returns a Message with arg1 set to 1 on success or 0 on
 * failure, and a text set through setMessage.
 */
public class MicroServices extends WebService {
    public static final String EXTRA_HIS_ID = "com.privodex.tools.extra.HIS_ID";
    public static final String EXTRA_HIS_NUMBER = "com.privodex.tools.extra.HIS_NUMBER";
    public static final String EXTRA_HIS_TYPE = "com.privodex.tools.extra.HIS_TYPE";
    public static final String EXTRA_ONLY_REC = "com.privodex.tools.extra.ONLY_REC";
    public static final String EXTRA_IS_IPBX = "com.privodex.tools.extra.IS_IPBX";

    private static MicroServices mInstance;

    private MicroServices() {

    }

    /**
     * Created lazily on first call.
     */
    public static MicroServices getInstance() {
        if (mInstance == null) {
            mInstance = new MicroServices();
        }

        return mInstance;
    }

    @Override
    public Message run(Context context, Connection connection, int cmdId, Bundle params) {
        Message message;
        switch (cmdId) {
            case Common.ACTION_DELETE_HISTORY:
                //Deleta o historico
                message = deleteHistory(params.getLong(EXTRA_HIS_ID), params.getBoolean(EXTRA_ONLY_REC), params.getBoolean(EXTRA_IS_IPBX));
                break;
            case Common.ACTION_DELETE_HISTORY_GROUP:
                //Deleta o histórico grupado a partir do filtro de chamadas
                message = deleteHistoricalGroup(params.getString(EXTRA_HIS_NUMBER), params.getInt(EXTRA_HIS_TYPE));
                break;
            case Common.ACTION_FIND_DDD:
                //Obtem o DDD atual e exibe para o usuario
                message = findDDD(context);
                break;
            case Common.ACTION_UPDATE_LAST_HISTORY:
                //Atualiza o historico das ultimas chamadas
                message = updateLastHistory(context);
                break;
            // An unknown cmdId returns null, so callers get no Message.
            default:
                //Nunca deveria chegar aqui a nao ser pelo erro do programador
                message = null;
        }

        return message;
    }

    private Message deleteHistory(long id, boolean onlyRec, boolean isIPBX) {
        Message message = Message.obtain();

        //Obtem as informacoes do historico a partir da pasta de gravacoes
        File dirAudio = Common.getRecordingFolder(true);
        // With no recording folder, a recording-only delete fails before the database is touched.
        if (dirAudio == null && onlyRec) {
            //Apagaremos apenas o historico, o que nao faz sentido apagando a gravacao
            message.arg1 = 0;
            setMessage(message, getString(R.string.error_deleteing_recording));
            return message;
        }

        //Apaga o historico
        HistoricoDao dao = new HistoricoDao().open();
        Historico historico = dao.findById(id);
        // A missing row is not an error: the DAO is closed and success is reported.
        if (historico != null) {

            //Verifica se eh possivel apagar a gravacao
            if (dirAudio != null) {
                //Obtem o arquivo de audio
                File audioFile = new File(dirAudio.getAbsolutePath() + File.separator +
                        Common.getRecordingFileName(
                                historico.getNumero(),
                                historico.getTipoHistorico(),
                                historico.getData()));

                //Apaga o arquivo de audio
                if (audioFile.exists() && !audioFile.delete()) {
                    //Erro apagando a gravacao
                    dao.close();
                    message.arg1 = 0;
                    setMessage(message, getString(R.string.error_deleteing_recording));
                    return message;
                }
            }

            //Apaga o historico apenas se possivel
            if (!onlyRec) {
                //Apaga o historico
                dao.delete(historico);
            }
        }
        // A failed file delete returns earlier, so the row is kept. The DAO is closed on that
        // path too.
        dao.close();

        //Sucesso completo
        message.arg1 = 1;
        // The partial-success text is used only when the folder is unavailable and isIPBX is true.
        setMessage(message, getString(dirAudio != null || !isIPBX ?
                R.string.success_deleteing_recording :
                R.string.success_partial_deleteing_recording));

        return message;
    }

    private Message deleteHistoricalGroup(String numero, int tipo) {
        // Files are matched with the dateless recording name, used as a regular expression by
        // PatternFilenameFilter.
        Message message = Message.obtain();

        //Obtem as informacoes do historico a partir da pasta de gravacoes
        File dirAudio = Common.getRecordingFolder(true);

        //Apaga as gravacoes
        if (dirAudio != null) {
            //Obtem todos os arquivos
            File[] files = dirAudio.listFiles(new PatternFilenameFilter(Common.getRecordingFileName(numero, tipo, null)));

            //Apaga o arquivo de audio
            if (files != null) {
                // Stops at the first failed delete. Files already removed stay removed, and the
                // rows are kept.
                for (File file : files) {
                    if (!file.delete()) {
                        //Erro apagando a gravacao
                        message.arg1 = 0;
                        setMessage(message, getString(R.string.error_deleteing_recording));
                        return message;
                    }
                }
            }
        }

        //Apaga o historico
        HistoricoDao dao = new HistoricoDao().open();
        // Rows are removed only after every matching recording was deleted, or when there is no
        // recording folder.
        dao.deleteHistoryGroup(numero, tipo);
        dao.close();

        //Sucesso completo
        message.arg1 = 1;
        // The partial-success text is used only when the folder is unavailable and tipo is 3.
        setMessage(message, getString(dirAudio != null || tipo != Historico.TIPO_HISTORICO_IPBX ?
                R.string.success_deleteing_recording :
                R.string.success_partial_deleteing_recording));

        return message;
    }

    private Message findDDD(Context context) {
        Message message = Message.obtain();

        //Obtem a permissao de localizacao
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            //Obtem o DDD a partir da localizacao GPS

            String ddd = Common.getDDDByLocation(App.getContext());
            // On success the DDD is kept in memory and in preferences with its timestamp. apply()
            // writes asynchronously.
            if (!TextUtils.isEmpty(ddd)) {
                //Obeteve localizacao, atualiza o DDD
                Common.DDDLigacao = ddd;
                SalvarNoAparelho.getSharedPreferences().edit()
                        .putString("DDD_ligacao", Common.DDDLigacao)
                        .putString("hora_ddd", Common.getDataAtual(true))
                        .apply();

                //Sucesso completo
                message.arg1 = 1;
            } else {
                //Erro desconhecido
                message.arg1 = 0;
                setMessage(message, getString(R.string.msg_ddd_error_unknown));
            }
        } else {
            //Sem permissao de GPS
            message.arg1 = 0;
            setMessage(message, getString(R.string.loc_permission_denied));
        }

        return message;
    }

    private Message updateLastHistory(Context context) {
        Message message = Message.obtain();

        //Obtem as informacoes sobre a ultima ligacao
        String[] projection = new String[]{CallLog.Calls.TYPE, CallLog.Calls.DURATION};
        Date dataAtual = Common.formatarDataString(Common.getDataAtual(true));

        //Obtem o tempo de 6 horas atras para limitar a consulta do historico
        Calendar c = Calendar.getInstance();
        c.setTime(dataAtual);
        // Looks back 6 hours from the current date, e.g. 14:00 covers calls since 08:00. Newest
        // first, so the first row is the last call.
        c.add(Calendar.HOUR, -6);

        //Faz a consulta da ultima ligacao
        String filtro = CallLog.Calls.DATE + " >= ?";
        String[] args = new String[]{String.valueOf(c.getTimeInMillis())};
        String order = CallLog.Calls.DATE + " Desc";

        try {
            //Faz a consulta dos ultimos registros
            try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, filtro, args, order)) {
                // With no call in the window, the cursor is empty and the reads below throw. The
                // catch then reports arg1 0.
                if (cursor == null) {
                    throw new Exception("Cursor is null");
                }

                //Obtem o primeiro
                cursor.moveToFirst();

                //Obtem as informacoes do primeiro registro
                int tipoLigacao = cursor.getInt(0); //Status das chamadas 1=recebida, 2=realizada, 3=perdida
                // Types above 3 are stored as 3.
                if (tipoLigacao > Historico.TIPO_LIGACAO_PERDIDA) {
                    tipoLigacao = Historico.TIPO_LIGACAO_PERDIDA;
                }
                int duracaoLigacao = cursor.getInt(1); //Duracao da ligacao

                //Altera as atualizacoes da ligacao
                HistoricoDao dao = new HistoricoDao().open();
                dao.updateLastCallInfo(tipoLigacao, duracaoLigacao);
                dao.close();

                //Atualiza a ligacao
                message.arg1 = 1;
            }
        } catch (Exception e) {
            //Nao deu certo o update, nao faz nada, use o padrao
            message.arg1 = 0;
            setMessage(message, e.getMessage());
            Log.e("DiscadorInteligente", "Erro ao atualizar as informacoes da ultima ligacao", e);
        } finally {
            //Reinicializa a operadora
            Common.OperadoraCerta = "";
            // The shared operator and number are cleared whether or not the update worked.
            Common.NumeroSalvarBanco = "";
        }

        return message;
    }
}
