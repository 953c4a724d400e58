/*
 * Shows a contact's phone entries (Agenda items) as rows with a type label, a masked number and an
 * optional carrier icon. getView reuses recycled rows through a ViewHolder and binds from a fresh
 * copy of the item made by copiarAgenda. It sets every view on each call, so a recycled row keeps
 * nothing from its last item. The type text comes from the item's own label or, when that is
 * empty, from getTextoTipo.
 */
package com.privodex.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privodex.models.Agenda;
import com.privodex.principal.R;

import java.util.List;

public class ItemListContato extends BaseAdapter {

    /**
     * Kept as passed in; it must be non-null, since getCount and getItem read it directly.
     */
    private List<Agenda> itemDetailsList;
    private LayoutInflater l_Inflater;

    public ItemListContato(Context context, List<Agenda> results) {
        itemDetailsList = results;
        l_Inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return itemDetailsList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemDetailsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow the list order.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // With a null parent, the root's layout_ attributes in the XML are ignored; the lint
            // check for this is suppressed above.
            convertView = l_Inflater.inflate(R.layout.lst_contatos_numeros_view, null);
            holder = new ViewHolder();
            holder.imgvOperadora = convertView.findViewById(R.id.imgvOperadoraContatoLista);
            holder.txvNumero = convertView.findViewById(R.id.txvNumeroContatoLista);
            holder.txvTipo = convertView.findViewById(R.id.txvTipoContatoLista);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Agenda itemDetailList = itemDetailsList.get(position);

        // Binding works on a copy, so the null-to-empty operadora change below alters only the
        // copy and never the stored list element.
        itemDetailList = copiarAgenda(itemDetailList);

        // A label set on the item wins; only a null or empty label falls back to the mapped type
        // name, e.g. TYPE_MOBILE with no label shows "CELULAR".
        if (TextUtils.isEmpty(itemDetailList.getTipoLabel())) {
            holder.txvTipo.setText(getTextoTipo(itemDetailList.getTipo()));
        } else {
            holder.txvTipo.setText(itemDetailList.getTipoLabel());
        }


        // The icon appears only for a non-null, non-empty operadora; otherwise it is hidden and
        // its content description cleared, so accessibility services don't announce the previous
        // row's carrier.
        if (itemDetailList.getOperadora() != null && !itemDetailList.getOperadora().equals("")) {
            holder.imgvOperadora.setBackgroundResource(Common.getIconOperadora(itemDetailList.getOperadora(), false));
            holder.imgvOperadora.setContentDescription(itemDetailList.getOperadora());
            holder.imgvOperadora.setVisibility(View.VISIBLE);
        } else {
            holder.imgvOperadora.setContentDescription("");
            holder.imgvOperadora.setVisibility(View.GONE);
        }

        // The masked form is computed for every row, even when the branch below shows the unmasked
        // text.
        String numero = Common.adicionarMascara(itemDetailList.getTelefone());

        if (itemDetailList.getOperadora() == null) {
            itemDetailList.setOperadora("");
        }

        // A value containing "@" is shown exactly as stored instead of the masked form; any other
        // value, including an empty one, gets the masked text.
        if(!TextUtils.isEmpty(itemDetailList.getTelefone()) && itemDetailList.getTelefone().contains("@")){
            holder.txvNumero.setText(itemDetailList.getTelefone());
        } else {
            holder.txvNumero.setText(numero);
        }

        return convertView;
    }

    /**
     * Maps a phone type to an uppercase label: TYPE_WORK, TYPE_WORK_MOBILE and TYPE_WORK_PAGER all
     * give "TRABALHO", both fax types give "FAX", and any type not listed gives "OUTROS".
     */
    private String getTextoTipo(int tipo) {
        String retorno = "";
        switch (tipo) {
            case Phone.TYPE_CUSTOM:
                retorno = "CUSTOMIZADO";
                break;
            case Phone.TYPE_HOME:
                retorno = "CASA";
                break;
            case Phone.TYPE_MOBILE:
                retorno = "CELULAR";
                break;
            case Phone.TYPE_WORK:
            case Phone.TYPE_WORK_MOBILE:
            case Phone.TYPE_WORK_PAGER:
                retorno = "TRABALHO";
                break;
            case Phone.TYPE_FAX_WORK:
            case Phone.TYPE_FAX_HOME:
                retorno = "FAX";
                break;
            case Phone.TYPE_RADIO:
                retorno = "RADIO";
                break;
            default:
                retorno = "OUTROS";
        }

        return retorno;
    }

    /**
     * Holds the row's three child views so their lookups run once per inflated row instead of on
     * every bind.
     */
    private static class ViewHolder {
        TextView txvNumero;
        TextView txvTipo;
        ImageView imgvOperadora;
    }

    /**
     * Builds a new Agenda by copying twelve properties one by one through getters and setters; any
     * property not set here keeps its default value in the copy.
     */
    private Agenda copiarAgenda(Agenda agenda) {
        Agenda copia = new Agenda();
        copia.setData(agenda.getData());
        copia.setIdAgenda(agenda.getIdAgenda());
        copia.setImagem(agenda.getImagem());
        copia.setImgBitmap(agenda.getImgBitmap());
        copia.setIsMigado(agenda.getIsMigado());
        copia.setIsPortado(agenda.getIsPortado());
        copia.setNome(agenda.getNome());
        copia.setNonoDigito(agenda.getNonoDigito());
        copia.setOperadora(agenda.getOperadora());
        copia.setTelefone(agenda.getTelefone());
        copia.setTipo(agenda.getTipo());
        copia.setTipoLabel(agenda.getTipoLabel());
        return copia;
    }
}
