package com.privodex.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * A timer that moves one step each second between a minimum and a maximum time (hours, minutes,
 * seconds). A positive step counts up from the minimum to the maximum, a negative one counts down
 * from the maximum to the minimum. The current time is shown in the given format, in which "HH",
 * "mm" and "ss" are replaced (without "HH" the minutes hold the hours too). The listener is called
 * on the main thread.
 */
public class Cronometro {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int minimo;
    private final int maximo;
    private final String formato;
    private final byte passo;
    private int atual;
    private String tempoAtual;
    private CronometroListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            atual += passo;
            boolean acabou = passo < 0 ? atual <= minimo : atual >= maximo;
            if (acabou)
                atual = passo < 0 ? minimo : maximo;
            tempoAtual = formatar(atual);

            if (listener != null)
                listener.onTimeChange(tempoAtual);

            if (!acabou) {
                handler.postDelayed(this, 1000);
            } else if (listener != null) {
                listener.onTimeOver();
                listener.onTimerStop();
            }
        }
    };

    public Cronometro(int horaMinima, int minutoMinimo, int segundoMinimo, int horaMaxima, int minutoMaxima,
                      int segundoMaximo, String formato, String textoInicial, byte passo) {
        this.minimo = horaMinima * 3600 + minutoMinimo * 60 + segundoMinimo;
        this.maximo = horaMaxima * 3600 + minutoMaxima * 60 + segundoMaximo;
        this.formato = formato;
        this.tempoAtual = textoInicial;
        this.passo = passo;
    }

    public void setListner(CronometroListener listener) {
        this.listener = listener;
    }

    /**
     * Starts from the first time; a run still going is dropped without onTimerStop.
     */
    public void start() {
        handler.removeCallbacks(tick);
        atual = passo < 0 ? maximo : minimo;
        tempoAtual = formatar(atual);

        if (listener != null)
            listener.onTimeStart();

        handler.postDelayed(tick, 1000);
    }

    public String getTempoAtual() {
        return tempoAtual;
    }

    private String formatar(int segundos) {
        int minutos = segundos / 60;
        String texto = formato;
        if (texto.contains("HH")) {
            texto = texto.replace("HH", String.format(Locale.US, "%02d", segundos / 3600));
            minutos = minutos % 60;
        }
        return texto.replace("mm", String.format(Locale.US, "%02d", minutos))
                .replace("ss", String.format(Locale.US, "%02d", segundos % 60));
    }
}
