/*
 * Renders Mensagem items as rows with a title and a compact send date, and styles unread messages
 * differently from read ones. The ArrayAdapter base holds the list. getView recycles rows through
 * a MensagemHolder tag, parses the stored timestamp and picks a date pattern relative to the
 * current day.
 */
package com.privodex.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.com.telein.androidframework.app.App;
import br.com.telein.androidframework.util.DateUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.models.Mensagem;
import com.privodex.principal.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MensagemAdapter extends ArrayAdapter<Mensagem> {

    public MensagemAdapter(Context context, List<Mensagem> mensagens) {
        super(context, R.layout.list_item_message, mensagens);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Mensagem mensagem = this.getItem(position);

        MensagemHolder holder;
        if (convertView == null) {
            // The context given to the constructor must be an Activity; any other Context makes
            // this cast throw.
            convertView = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.list_item_message, parent, false);

            holder = new MensagemHolder();
            holder.tituloTextView = convertView.findViewById(R.id.titulo_textview);
            holder.dataTextView = convertView.findViewById(R.id.data_envio_textview);

            convertView.setTag(holder);
        } else {
            holder = (MensagemHolder) convertView.getTag();
        }

        holder.tituloTextView.setText(mensagem.getTitulo());

        try {
            // Expects the "yyyy-MM-dd HH:mm:ss" form; a null or unparseable value lands in the
            // catch below and is shown as the raw string.
            Date data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Util.getBRLocale()).parse(mensagem.getData());
            GregorianCalendar gcData = new GregorianCalendar(Util.getBRLocale());
            gcData.setTime(data);
            GregorianCalendar gcHoje = new GregorianCalendar(Util.getBRLocale());
            gcHoje.setTime(new Date());

            String pattern;
            // A message from another year shows the full date. Within this year, the same month
            // and day shows only the time, and any other day shows the day and short month name.
            if (gcData.get(Calendar.YEAR) != gcHoje.get(Calendar.YEAR)) {
                pattern = "dd/MM/yyyy";
            } else {
                if (gcData.get(Calendar.MONTH) == gcHoje.get(Calendar.MONTH) && gcData.get(Calendar.DAY_OF_MONTH) == gcHoje.get(Calendar.DAY_OF_MONTH)) {
                    pattern = "HH:mm";
                } else {
                    pattern = "dd 'de' MMM";
                }
            }
            holder.dataTextView.setText(DateUtil.format(data, pattern));
        } catch (Exception ex) {
            holder.dataTextView.setText(mensagem.getData());
        }

        // Read messages get light grey normal text and unread ones black bold; both are set on
        // every bind because the row may be recycled.
        int cor = mensagem.isVisualizado() ? R.color.cinza_claro : R.color.preto;
        int style = mensagem.isVisualizado() ? Typeface.NORMAL : Typeface.BOLD;
        // The colour is resolved through App's context rather than through the adapter's context.
        holder.tituloTextView.setTextColor(App.getContext().getResources().getColor(cor));
        holder.tituloTextView.setTypeface(null, style);

        return convertView;
    }

    private static class MensagemHolder {
        TextView tituloTextView;
        TextView dataTextView;
    }
}
