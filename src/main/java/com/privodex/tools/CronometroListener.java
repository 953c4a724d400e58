package com.privodex.tools;

/**
 * Callbacks of a {@link Cronometro}, all called on the main thread.
 */
public interface CronometroListener {

    void onTimeChange(String timeAtual);

    void onTimeStart();

    void onTimeOver();

    void onTimerStop();
}
