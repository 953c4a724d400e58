/*
 * Runs as a WorkManager worker that hands the application context to
 * ConsultaOperadora.migrarAgendaExterna and returns success whenever that call returns; an
 * exception thrown there is not caught here.
 */
package com.privodex.listeners;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.privodex.tools.ConsultaOperadora;

public class ContactsUpdateWorker extends Worker {

    public ContactsUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        new ConsultaOperadora().migrarAgendaExterna(getApplicationContext());

        return Result.success();
    }
}
