/*
 * Renders one row per GrupoHistorico, filling the contact photo, name, formatted date, carrier
 * icon and number from the group's last Historico, then walking the group's histories for up to
 * five call-type icons and a running duration total. mHistoryType decides what the row shows: the
 * consulta type hides the call-type icons and shows the group size, the ligação type shows icons
 * and the summed duration, and any other type shows icons only. The lookup key written into each
 * row is what onClick later reads when the photo is tapped, to open ContatoActivity for that
 * contact. remove drops a group from the shared list and refreshes it.
 */
package com.privodex.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.util.Util;

import com.privodex.models.Agenda;
import com.privodex.models.Historico;
import com.privodex.principal.ContatoActivity;
import com.privodex.principal.R;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Uma custom {@link ArrayAdapter} para mapear objetos de tipo {@link GrupoHistorico}
 * à uma instância de {@link android.widget.ListView}.
 */
public class HistoryGroupAdapter
        extends ArrayAdapter<GrupoHistorico>
        implements View.OnClickListener
{
    /**
     * The same list given to ArrayAdapter; getView and remove read and change it directly.
     */
    private List<GrupoHistorico> mGroups;
    /**
     * Fixed for the adapter's life; it decides which holder views exist, because the holder is
     * built only when a row is first inflated.
     */
    private int mHistoryType;

    /**
     * Inicializa um objeto da classe.
     * @param context A referência para o contexto de aplicação chamador desse construtor.
     * @param listGruposHistoricoTipo O valor de tipo do historico exibido.
     * @param groups Uma lista de objetos do tipo {@link GrupoHistorico} a serem mapeados para
     *               instânicas de {@link android.widget.ListView}.
     */
    public HistoryGroupAdapter(Context context, int listGruposHistoricoTipo, List<GrupoHistorico> groups) {
        super(context, R.layout.lst_historico_ligacao, groups);
        this.mGroups = groups;
        this.mHistoryType = listGruposHistoricoTipo;
    }

    /**
     * Inflating with a null parent means the root's layout parameters are not taken from the list
     * view.
     */
    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final Context context = getContext();
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.lst_historico_ligacao, null);

            HistoryItemHolder holder = new HistoryItemHolder();
            holder.fotoImageView = convertView.findViewById(R.id.imgvHistoricoLigacoes);
            // Photo taps go to this adapter's onClick, which reads the lookup key from sibling
            // views of the same row.
            holder.fotoImageView.setOnClickListener(this);
            holder.lookupKeyTextView = convertView.findViewById(R.id.txv_lookup_key);
            holder.nomeTextView = convertView.findViewById(R.id.txvHistoricoNumeroLigacoes);
            holder.dataTextView = convertView.findViewById(R.id.txvHistoricoDataLigacao);
            holder.operadoraImageView = convertView.findViewById(R.id.imgvOperadoraLigacoes);
            holder.numeroTextview = convertView.findViewById(R.id.telefone_textview);

            final LinearLayout llIndicadoresTiposLigacoes = convertView.findViewById(R.id.indicadores_ligacao_linearlayout);

            //Para o tipo 2 não é exibido o tipo de ligação
            if(mHistoryType != Historico.TIPO_HISTORICO_CONSULTA) {
                // Five slots match the five-icon cap in the loop below; for the consulta type the
                // array stays null and each later access sits behind the same type check.
                holder.tipoLigacaoImageView = new ImageView[5];
                holder.tipoLigacaoImageView[0] = llIndicadoresTiposLigacoes.findViewById(R.id.tipo_chamada_0_imageview);
                holder.tipoLigacaoImageView[1] = llIndicadoresTiposLigacoes.findViewById(R.id.tipo_chamada_1_imageview);
                holder.tipoLigacaoImageView[2] = llIndicadoresTiposLigacoes.findViewById(R.id.tipo_chamada_2_imageview);
                holder.tipoLigacaoImageView[3] = llIndicadoresTiposLigacoes.findViewById(R.id.tipo_chamada_3_imageview);
                holder.tipoLigacaoImageView[4] = llIndicadoresTiposLigacoes.findViewById(R.id.tipo_chamada_4_imageview);
            }

            //Para os tipos 1 e 2 exibe o campo de duração
            if(mHistoryType == Historico.TIPO_HISTORICO_CONSULTA || mHistoryType == Historico.TIPO_HISTORICO_LIGACAO){
                // Looked up only for these two types, matching the two branches at the end that
                // set its text.
                holder.duracaoTextview = llIndicadoresTiposLigacoes.findViewById(R.id.duracao_textview);
                holder.duracaoTextview.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        }

        // A null last history leaves every view of the row as it was bound before.
        final GrupoHistorico group = this.mGroups.get(position);
        final Historico h = group.getLastHistorico();

        if (h != null) {
            // When the mask starts with '(' followed by the user's area code, the text from index
            // 4 onward is kept, dropping the parenthesis, the two digits and the next character;
            // if exactly 10 characters remain, their first is dropped too. Example: a 14-character
            // masked number leaves 10 characters, then 9.
            String numero = Common.adicionarMascara(h.getNumero());

            // Remove o DDD do usuário do número para encontrar o contato salvo
            if (numero.contains("(")) {
                int indexParenteses = numero.indexOf("(");
                if (indexParenteses == 0) {
                    String ddd = numero.substring(indexParenteses + 1, indexParenteses + 3);
                    if (ddd.equals(Common.DDDUsuario)) {
                        numero = numero.substring(indexParenteses + 4);
                        if (numero.length() == 10) {
                            numero = numero.substring(1);
                        }
                    }
                }
            }

            // The stripped number feeds the contact lookup and the number line, while the name
            // fallback below shows the full masked number.
            final Agenda ag = Common.getImagemContato(numero, context);
            if(ag.getImgBitmap() != null) {
                ((HistoryItemHolder) convertView.getTag()).fotoImageView.setImageBitmap(ag.getImgBitmap());
            }
            else {
                // Without a contact photo, the default contact drawable is decoded again on every
                // bind.
                Bitmap fotoPadrao = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_historico_contact);
                ((HistoryItemHolder) convertView.getTag()).fotoImageView.setImageBitmap(fotoPadrao);
            }

            // A named contact fills the lookup key that onClick needs; otherwise the key is
            // cleared so a recycled row does not open a previous contact, and the photo tap does
            // nothing.
            if(!TextUtils.isEmpty(ag.getNome())){
                ((HistoryItemHolder) convertView.getTag()).nomeTextView.setText(ag.getNome());
                ((HistoryItemHolder) convertView.getTag()).lookupKeyTextView.setText(ag.getLookupKey());
            }
            else {
                ((HistoryItemHolder) convertView.getTag()).nomeTextView.setText(Common.adicionarMascara(h.getNumero()));
                ((HistoryItemHolder) convertView.getTag()).lookupKeyTextView.setText("");
            }

            // Expects a date part and a time part split by a space, with the date split by dashes
            // into year, month and day; they are rearranged so Y-M-D T becomes D/M/Y T. Text
            // without the space or two dashes throws ArrayIndexOutOfBoundsException.
            String[] d = h.getData().split(" ");
            String[] dia = d[0].split("-");
            String dataFormatada = String.format(Locale.getDefault(),"%s/%s/%s %s", dia[2], dia[1], dia[0], d[1]);

            ((HistoryItemHolder) convertView.getTag()).dataTextView.setText(dataFormatada);

            ((HistoryItemHolder) convertView.getTag()).operadoraImageView
                    .setBackgroundResource(Common.getIconOperadora(h.getOperadora(), false));

            // Cleared for a missing carrier so a recycled row does not keep an earlier
            // description.
            if (!TextUtils.isEmpty(h.getOperadora())) {
                ((HistoryItemHolder) convertView.getTag()).operadoraImageView
                        .setContentDescription(h.getOperadora());
            }
            else {
                ((HistoryItemHolder) convertView.getTag()).operadoraImageView
                        .setContentDescription("");
            }

            ((HistoryItemHolder) convertView.getTag()).numeroTextview
                    .setText(numero);

            // Icons cover the first five histories. Types 1 and 2 walk the whole group, so
            // duracaoTotal covers every call; other types stop after five.
            Iterator<Historico> histDoCaller = group.getHistoricosIterator();
            // After the loop, index is the number of histories visited, which is also the number
            // of icon slots already filled.
            int index = 0;
            int duracaoTotal = 0;
            while (histDoCaller.hasNext()) {
                Historico hist = histDoCaller.next();
                // Other types have nothing left to do after five histories, since neither total is
                // shown for them.
                if (index >= 5 && mHistoryType != Historico.TIPO_HISTORICO_CONSULTA && mHistoryType != Historico.TIPO_HISTORICO_LIGACAO){
                    break;
                }

                // Only the first five histories get an icon; an unknown call type hides its slot
                // instead.
                if(mHistoryType != Historico.TIPO_HISTORICO_CONSULTA && index < 5) {
                    ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                            .setVisibility(View.VISIBLE);

                    switch (hist.getTipoLigacao()) {
                        case Historico.TIPO_LIGACAO_RECEBIDA:
                            ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                                    .setBackgroundResource(R.drawable.ic_ligacoes_recebidas);
                            ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                                    .setContentDescription(App.getContext().getString(R.string.cd_chamada_recebida));
                            break;
                        case Historico.TIPO_LIGACAO_FEITA:
                            ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                                    .setBackgroundResource(R.drawable.ic_ligacoes_feitas);
                            ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                                    .setContentDescription(App.getContext().getString(R.string.cd_chamada_realizada));
                            break;
                        case Historico.TIPO_LIGACAO_PERDIDA:
                            ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                                    .setBackgroundResource(R.drawable.ic_ligacoes_perdidas);
                            ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                                    .setContentDescription(App.getContext().getString(R.string.cd_chamada_perdida));
                            break;
                        default:
                            ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                                    .setContentDescription("");
                            ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[index]
                                    .setVisibility(View.GONE);
                            break;
                    }
                }

                // Summed for every visited history but displayed only for the ligação type; a
                // ligação group of 7 adds all 7 durations while only 5 icons show.
                duracaoTotal = duracaoTotal + hist.getDuracao();

                index++;
            }

            // - Desabilita visualmente os tipos de chamadas extras, ou seja, sem hist para essa linha;
            if (mHistoryType != Historico.TIPO_HISTORICO_CONSULTA && index < 5) {
                // Hides the unused slots: a group of 2 hides slots 2 to 4, so a recycled row that
                // showed five icons keeps no stale ones.
                for (int i = index; i < 5; i++) {
                    ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[i]
                            .setContentDescription("");
                    ((HistoryItemHolder) convertView.getTag()).tipoLigacaoImageView[i]
                            .setVisibility(View.GONE);
                }
            }

            //Para o tipo 2 exibe o total de consultas
            if(mHistoryType == Historico.TIPO_HISTORICO_CONSULTA){
                ((HistoryItemHolder) convertView.getTag()).duracaoTextview
                        .setText("Consultas totais:" + group.getGroupSize());
            }
            //Para o tipo 1 exibe a duração total
            else if(mHistoryType == Historico.TIPO_HISTORICO_LIGACAO){
                ((HistoryItemHolder) convertView.getTag()).duracaoTextview
                        .setText(Common.formatarDuracaoLigacao(duracaoTotal));
            }
        }

        return convertView;
    }

    /**
     * Starts from the clicked photo's parent, which must be a RelativeLayout holding the
     * lookup-key and name text views. An empty key, written for numbers without a saved contact,
     * means no action; otherwise ContatoActivity is started with a custom action and the name and
     * lookup key as extras.
     */
    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        RelativeLayout parentView = (RelativeLayout) v.getParent();
        String lookupKey = ((TextView) parentView.findViewById(R.id.txv_lookup_key))
                .getText().toString();
        if(!TextUtils.isEmpty(lookupKey)) {
            String nome = ((TextView) parentView.findViewById(R.id.txvHistoricoNumeroLigacoes))
                    .getText().toString();
            Intent it = new Intent(context, ContatoActivity.class);
            it.setAction("br.com.telein.discadortelein.LOAD_AGENDA_TELEFONE");
            it.putExtra("NAME", nome);
            it.putExtra("LOOKUP_KEY", lookupKey);
            context.startActivity(it);
        }
    }

    /**
     * Replaces ArrayAdapter's removal with a direct removal from mGroups; nothing happens when
     * Util.isEmpty reports the list empty, and removing an absent group still triggers a refresh.
     */
    @Override
    public void remove(GrupoHistorico g) {
        if (!Util.isEmpty(this.mGroups)) {
            this.mGroups.remove(g);
            this.notifyDataSetChanged();
        }
    }
    
}
