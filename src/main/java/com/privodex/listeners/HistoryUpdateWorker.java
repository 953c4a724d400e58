/*
 * Runs as a WorkManager worker that writes a start line to historico.txt, launches a
 * WebServiceTask for ACTION_UPDATE_LAST_HISTORY with the WebServiceTelein singleton as its
 * service, and then asks Common to schedule the next history update.
 */
package com.privodex.listeners;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.telein.androidframework.dao.WebServiceTask;

import com.privodex.Ws.WebServiceTelein;
import com.privodex.tools.Common;

public class HistoryUpdateWorker extends Worker {

    public HistoryUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        //Atualiza o historico o quanto antes
        Common.writeFile(getApplicationContext(), "historico.txt", "Iniciando Atualizacao Historico", null);
        WebServiceTask.start(getApplicationContext(), Common.ACTION_UPDATE_LAST_HISTORY, WebServiceTelein.getInstance(), null, null);

        // Schedules the next run, as DailyOperationsWorker does for itself.
        Common.scheduleHistoryUpdate();

        // Success is reported without reading the outcome of the started update, so a failed
        // update does not make WorkManager retry this worker.
        return Result.success();
    }
}
