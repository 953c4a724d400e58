package com.privodex.listeners;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.telein.androidframework.net.Connection;
import br.com.telein.androidframework.util.AndroidUtil;

import com.privodex.Ws.ConsultaNumerosWs;
import com.privodex.Ws.WebServiceTelein;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Daily job. Network steps run only when connected. Rescheduling, the ads count and the interval
 * change run on every execution.
 */
public class DailyOperationsWorker extends Worker {

    public DailyOperationsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        //Notifica a API sobre a utilizacao
        if (AndroidUtil.isConnected()) {
            // One connection is shared by the message sync and the usage notice.
            Connection connection = new Connection();

            //Atualiza as mensagens em background
            syncMessages(connection);

            //Notifica o uso diario
            notifyDailyCalls(connection);

            //Baixa a lista de prefixos com indicativo de SME
            downloadPrefixSME();
        }

        //Agenda a proxima execucao diaria
        Common.scheduleDailyOperations();

        //Incrementa a contabilizacao
        SalvarNoAparelho.increaseAdsCount(false);

        //Reduz o intervalo de tempo de atualizacao da agenda
        int interval = SalvarNoAparelho.getContactsUpdateInterval();
        // The contacts update interval drops by one per daily run, down to a floor of 1. For
        // example, 5 becomes 4, and 1, 0 or a negative value becomes 1.
        if (interval >= 2) {
            interval--;
        } else { //Segura o tempo de atualizacao em 1 dia
            interval = 1;
        }
        SalvarNoAparelho.storeContactsUpdateInterval(interval);

        // Success is reported even offline; the next run comes from scheduleDailyOperations, not
        // from a WorkManager retry.
        return Result.success();
    }

    private void notifyDailyCalls(@NonNull Connection connection) {
        WebServiceTelein.getInstance().notifyDailyCall(connection, false);
    }

    private void syncMessages(@NonNull Connection connection) {
        //Executa a tarefa de sincronizacao sem retorno para UI
        WebServiceTelein.getInstance().syncMessages(getApplicationContext(), connection, false);
    }

    private void downloadPrefixSME() {
        //Executa o download da lista de prefixos
        String response = ConsultaNumerosWs.verificaPrefixosSME();
        // An empty response keeps the stored prefixes. A parse error also keeps them, since
        // storing happens only after the whole array is read.
        if (!TextUtils.isEmpty(response)) {
            try {
                //Configura a lista de prefixos
                Set<String> prefixos = new HashSet<>();

                //Atualiza a lista de prefixos
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    // The set drops duplicate prefixes.
                    prefixos.add(array.getString(i));
                }

                //Salva os indicativos
                SalvarNoAparelho.storePrefixosSME(prefixos);
            } catch (JSONException e) {
                Log.e("DiscadorInteligente", "Erro baixando os prefixos SME", e);
            }
        }
    }

}
