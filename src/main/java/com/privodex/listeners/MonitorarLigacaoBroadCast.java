/*
 * Reacts to phone-state broadcasts and keeps the last seen state in the shared Common fields, so
 * each change of state is handled once. On ringing, it normalizes the incoming number and starts a
 * lookup task. If no valid number comes out, it instead stores a received-call history row, but
 * only when the number has more than seven digits. Going off-hook sets telTocando. Returning to
 * idle cancels any open lookup connection and starts two web service requests, the second one 1.5
 * s after the first.
 */
package com.privodex.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import br.com.telein.androidframework.dao.WebServiceTask;

import com.privodex.Ws.ConsultaNumerosWs;
import com.privodex.dao.HistoricoDao;
import com.privodex.models.Historico;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

public class MonitorarLigacaoBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            // Desligou is cleared on every phone-state broadcast and set back to true only by a
            // new transition to idle below.
            Common.Desligou = false;
            String estado = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // DDDLigacao is reloaded from the saved "DDD_ligacao" preference before any state is
            // handled, and it becomes an empty string when nothing is saved.
            recoveryDDDLigacao();
            // The check against LAST_STATUS_CALL drops repeated broadcasts of the same state, so
            // one ring is handled only once until a different state arrives.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(estado) && !estado.equals(Common.LAST_STATUS_CALL)) {
                if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
                    // The state is recorded only when the number extra is present, so a ringing
                    // broadcast without it still lets a later ringing broadcast through.
                    Common.LAST_STATUS_CALL = estado;
                    String numero = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    Common.NumeroSalvarBanco = "";
                    String numeroValido = Common.getOnlyNumber(numero, true, false, SalvarNoAparelho.getPrefixosSME(), null);

                    if (!TextUtils.isEmpty(numeroValido)) {
                        CallMonitorTask.start(context, numeroValido, null, "recebendo");
                    } else if (!TextUtils.isEmpty(numero)) {
                        // Sem número válido para consulta: registra apenas no histórico
                        numero = numero.replaceAll("[^\\d]", "");
                        // For example, "(11) 3456-7890" is stripped to "1134567890", which has ten
                        // digits and is stored. Strings with seven digits or fewer are dropped.
                        if (numero.length() > 7) {
                            Historico historico = new Historico();
                            historico.setNumero(numero);
                            historico.setOperadora("");
                            historico.setData(Common.getDataAtual(true));
                            historico.setTipoHistorico(Historico.TIPO_HISTORICO_LIGACAO);
                            historico.setTipoLigacao(Historico.TIPO_LIGACAO_RECEBIDA);

                            // The DAO is opened just for this one insert and closed right after
                            // it.
                            HistoricoDao historicoDao = new HistoricoDao().open();

                            historicoDao.insert(historico);

                            historicoDao.close();
                        }
                    }
                }
            }

            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(estado)) {
                if (!estado.equals(Common.LAST_STATUS_CALL)) {
                    Common.LAST_STATUS_CALL = estado;
                    Common.telTocando = true;
                }
            }

            if (TelephonyManager.EXTRA_STATE_IDLE.equals(estado)) {
                if (!estado.equals(Common.LAST_STATUS_CALL)) {
                    Common.LAST_STATUS_CALL = estado;
                    Common.telTocando = false;
                    Common.Desligou = true;

                    // The cancel runs on a background thread. It checks the static
                    // ConsultaNumerosWs.mConn, which is shared with the lookup code.
                    new CancelarTask().execute();

                    WebServiceTask.start(context.getApplicationContext(), Common.ACTION_FIND_DDD, MicroServices.getInstance(), null, null);

                    // Segunda requisição enviada após 1,5 s
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(() -> WebServiceTask.start(context.getApplicationContext(), Common.ACTION_UPDATE_LAST_HISTORY, MicroServices.getInstance(), null, null), 1500);
                }
            }
        }
    }

    private void recoveryDDDLigacao() {
        Common.DDDLigacao = SalvarNoAparelho.getSharedPreferences().getString("DDD_ligacao", "");
    }

    /**
     * Declared static so the task keeps no reference to the receiver. The null check skips the
     * cancel when no lookup connection is open.
     */
    private static class CancelarTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (ConsultaNumerosWs.mConn != null)
                ConsultaNumerosWs.mConn.cancel();
            return null;
        }
    }
}
