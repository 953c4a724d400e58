package com.privodex.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telein.androidframework.app.App;

import com.privodex.dao.HistoricoDao;
import com.privodex.models.Historico;
import com.privodex.principal.R;
import com.privodex.tools.Common;
import com.privodex.tools.SalvarNoAparelho;

/**
 * Runs once per call on a background thread. It looks up the operator if none was given, shows the
 * banner, plays the audio chain on outgoing calls, and saves a history row. Parameters must come
 * as number, operator, type.
 */
public class CallMonitorTask extends AsyncTask<String, String, Void> {
    static final String TYPE_INCOMING = "recebendo";
    static final String TYPE_OUTGOING = "ligando";

    @SuppressLint("StaticFieldLeak") // O contexto eh liberado no onPostExecute e no cancel
    private Context mContext;
    private Handler mHandler;
    /**
     * Audio phase. 1 plays chamada_para, 2 the type clip, 3 the operator clip. Once the phase
     * passes 3, no case matches and the chain ends.
     */
    private int mAudioPhase = 1;
    private String mOperator = null;

    /**
     * Listener criado para reproduzir o áudio a partir da primeira mensagem simples do sistema.
     */
    private OnCompletionListener audioListener = mp -> {
        try {
            MediaPlayer player = null;

            //Libera o player
            mp.release();

            //Continua tocando o audio
            if (!isCancelled()) {
                // Each finished clip releases its player and starts the next one. Cancelling the
                // task stops the chain at the next completion.
                switch (mAudioPhase) {
                    case 1:
                        player = getMessagePlayer(R.raw.chamada_para);
                        break;
                    case 2:
                        //Descobre qual o audio que sera tocado
                        int resId = Common.getAudioTipo(mOperator);
                        if (resId != 0) {
                            player = getMessagePlayer(resId);
                        } else {
                            // With no type clip, phase 2 plays the operator clip itself and skips
                            // phase 3. For example, the phase goes 2 to 3 here and 3 to 4 below,
                            // so that clip is not played twice.
                            mAudioPhase++;
                            resId = Common.getAudioOperadora(mOperator);
                            player = getMessagePlayer(resId);
                        }
                        break;
                    case 3:
                        resId = Common.getAudioOperadora(mOperator);
                        player = getMessagePlayer(resId);
                        break;
                }

                //Toca o audio
                if (player != null) {
                    // The same listener instance is chained, so every clip shares one mAudioPhase
                    // counter.
                    player.setOnCompletionListener(getAudioListener());
                    player.prepare();
                    player.start();
                }

                //Proxima fase (a fase 3 eh a ultima)
                mAudioPhase++;
            }

        } catch (Exception e) {
            Log.e("DiscadorInteligente", "Erro configurando listener player", e);
            log("Erro configurando listener player", e.getMessage());
        }
    };

    private CallMonitorTask(Context context) {
        mContext = context;
    }

    private OnCompletionListener getAudioListener() {
        return audioListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The handler is bound to the main looper before doInBackground runs, so the timer and the
        // banner post both run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Hard limit: 8000 ms after start, cancel() runs on the main thread and clears the
            // context and handler. Later banner and audio steps check isCancelled first.
            log("Iniciando o Task", null);

            //Cancela a task em 8 segundos. Essa mensagem eh executada na Thread principal
            mHandler.postDelayed(this::cancel, 8000L);

            //Obtem os parametros de armazena em variaveis locais
            String numero = params[0];
            String operadora = params[1];
            String tipo = params[2];

            //Se a operadora estiver vazia, consulta ela no sistema
            if (TextUtils.isEmpty(operadora)) {
                // Blocking lookup. On SUCCESS the operator is in obj. The message is recycled
                // right after, so no reference to it may be kept.
                Message msg = Common.getOperator(numero, true);
                if (msg.arg1 == Common.SUCCESS) {
                    operadora = msg.obj.toString();
                } else {
                    log("Operadora vazia - ", msg.obj);
                }
                msg.recycle();
            }

            //Exibe o banner apenas se a operadora for encontrada
            if (!TextUtils.isEmpty(operadora) && !isCancelled()) {

                //Exibe o banner
                displayTeleinBanner(operadora, tipo);

                //Toca o audio surpresa apenas se a tipo for ligando
                if (TYPE_OUTGOING.equals(tipo)) {
                    playTeleinMessage(operadora);
                }
            }

            //Monta o historico da ligacao
            Historico historico = new Historico();
            // The history row is saved even when no operator was found; the operator is then
            // stored as "".
            historico.setNumero(numero);
            historico.setOperadora(TextUtils.isEmpty(operadora) ? "" : operadora);
            historico.setData(Common.getDataAtual(true));
            historico.setTipoHistorico(Historico.TIPO_HISTORICO_LIGACAO);
            historico.setTipoLigacao(0);

            //Remove o historico perdido e salva o novo no banco
            HistoricoDao dao = new HistoricoDao().open();
            // Lost entries are deleted before the new row is inserted.
            dao.deleteHistoryLost();
            dao.insert(historico);
            dao.close();

        } catch (Exception e) {
            log("Erro desconhecido CallMonitorTask - ", e.getMessage());
            Log.e("DiscadorInteligente", "Erro no servico de monitoramento de ligacao", e);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        log("Operadora encontrada - " + values[0], null);

        try {
            Toast.makeText(mContext, values[0], Toast.LENGTH_LONG).show();
            log("Sucesso Monitor", null);
        } catch (Exception e) {
            log("Erro na exibição do banner", null);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Drops the context and handler once the task ends; cancel() does the same.
        super.onPostExecute(aVoid);

        //Garbage Collection
        mContext = null;
        mHandler = null;
    }

    /**
     * Runs on the thread pool, so monitors are not queued behind other AsyncTasks on the default
     * serial executor.
     */
    public static CallMonitorTask start(Context context, String numero, String operadora, String tipo) {
        //Executa no pool de threads
        CallMonitorTask task = new CallMonitorTask(context);
        task.executeOnExecutor(THREAD_POOL_EXECUTOR, numero, operadora, tipo);

        //Retorna a task para cancelamento posterior
        return task;
    }

    /**
     * Can be called more than once. cancel(true) also interrupts doInBackground. Callers keep the
     * task returned by start() for this.
     */
    public void cancel() {
        Log.d("DiscadorInteligente", "Cancelando a CallMonitorTask");
        //Fecha a task
        if (!isCancelled()) {
            cancel(true);
        }

        //Libera as referencias
        mContext = null;
        mHandler = null;
    }

    /**
     * Exibe a operadora vencedora na ligação na tela do usuário.
     *
     * @param operadora Nome da operadora
     * @param tipo      Tipo da ligação recebendo/ligando
     */
    private void displayTeleinBanner(String operadora, String tipo) {
        // The 8-second cancel clears mContext and mHandler on the main thread at any moment, so
        // they are read once here.
        Context context = mContext;
        Handler handler = mHandler;
        if (context == null || handler == null) {
            return;
        }

        //Captura a operadora
        String[] opSplit = operadora.split("[-]");

        //Inicia o construtor do banner
        View toastLayout = LayoutInflater.from(context).inflate(R.layout.view_toast_banner, null);

        ((ImageView) toastLayout.findViewById(R.id.imv_op_logo)).setImageResource(Common.getIconOperadora(operadora, false));
        ((TextView) toastLayout.findViewById(R.id.txv_message)).setText(context.getString(R.string.call_banner_msg, opSplit.length > 1 ? opSplit[1] : operadora));

        //Obtem a posicao do Toast
        String posicao;
        // Outgoing and incoming calls each have their own saved banner position.
        if (TYPE_OUTGOING.equals(tipo)) {
            posicao = SalvarNoAparelho.getPosicaoToastLigacaoRealizada();
        } else {
            posicao = SalvarNoAparelho.getPosicaoToastLigacaoRecebida();
        }

        //Exibe o Toast
        if (!isCancelled()) {
            // The post may run after a cancel, so the context is checked again on the main thread.
            handler.post(() -> {

                //Exibe apenas se o contexto ainda existir
                if (mContext != null) {
                    //Constroi o Toast
                    Toast toast = new Toast(mContext);
                    toast.setView(toastLayout);
                    toast.setDuration(Toast.LENGTH_LONG);

                    // An unknown position falls back to the top. Top and bottom are offset 60 from
                    // the edge.
                    switch (posicao) {
                        case "Centro":
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            break;
                        case "Inferior":
                            toast.setGravity(Gravity.BOTTOM, 0, 60);
                            break;
                        case "Topo":
                        default:
                            toast.setGravity(Gravity.TOP, 0, 60);
                    }

                    //Exibe o Toast
                    toast.show();
                }
            });
        }
    }

    /**
     * Reproduz a mensagem especial do sistema Telein na chamada.
     *
     * @param operadora String da operadora de pesquisa. ex '0xx-Claro celular'
     */
    private void playTeleinMessage(String operadora) {
        if (SalvarNoAparelho.isAudioDisabled()) {
            return;
        }

        //Descobre se esta operadora esta na lista de bloqueio
        boolean isOperadoraBloqueada = false;
        // The name after the first "-" is lowercased with spaces removed, e.g. "0xx-Claro celular"
        // gives "clarocelular". It is matched as a substring of the lowercased block list.
        if (operadora.contains("-")) {
            //Obtem o nome da operadora
            String operadoraLower = operadora.split("-")[1]
                    .replace(" ", "").toLowerCase();

            //Obtem a lista de bloqueio
            String operadoraBloquadas = SalvarNoAparelho.getOperadorasAudio();

            if (!TextUtils.isEmpty(operadoraBloquadas) && operadoraBloquadas.toLowerCase().contains(operadoraLower)) {
                isOperadoraBloqueada = true;
            }
        }

        // Audio starts only when this operator has an operator clip. mOperator is set so the
        // listener can pick the later phases.
        if (!isOperadoraBloqueada && !isCancelled() && Common.getAudioOperadora(operadora) != 0) {

            //Atualiza a operadora
            mOperator = operadora;

            //Inicia o audio
            try {
                //Identifica o audio correspondente
                MediaPlayer player = getMessagePlayer(R.raw.discador_telein_informa);

                //Inicia o primeiro audio
                player.setOnCompletionListener(getAudioListener());
                // The intro clip plays first; its completion starts phase 1.
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.e("DiscadorInteligente", "Erro configurando o primeiro player", e);
            }
        }
    }

    /**
     * Configura o player que reproduzira os audios.
     *
     * @param resId Id do resource que contem o audio.
     */
    private MediaPlayer getMessagePlayer(int resId) {
        // Returns an unprepared player; callers prepare and start it. A setup error is only
        // logged, and the player is still returned.
        MediaPlayer player = new MediaPlayer();
        try {
            //Seleciona o arquivo
            AssetFileDescriptor afd = App.getContext().getResources().openRawResourceFd(resId);

            //Configura as opcoes do audio
            player.reset();
            // Voice-call stream at 30% volume, with no looping.
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setVolume(.3f, .3f);
            player.setLooping(false);

            //Carrega o arquivo
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (Exception e) {
            Log.e("DiscadorInteligente", "Erro ao configurar o player em mensagem Telein", e);
            log("Erro ao configurar o player em mensagem Telein - Fase " + mAudioPhase, e.getMessage());
        }
        return player;
    }

    private void log(String message, Object data) {
        // Diagnostics are appended through Common.writeFile to monitor.txt.
        Common.writeFile(App.getContext(), "monitor.txt", message, data);
    }
}
