/*
 * Binds a list of ConfigList settings to recycled rows of an AdapterView. getView inflates
 * lst_config only when no recycled view is offered and caches the row's children in a ViewHolder
 * tag. It then resets every shown property from the item at that position, so nothing carries over
 * from the row's previous item.
 */
package com.privodex.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privodex.models.ConfigList;
import com.privodex.principal.ConfigActivity;
import com.privodex.principal.R;

import java.util.List;

public class ItemListConfig extends BaseAdapter {

    /**
     * Kept as passed in and read live by getCount and getItem, so it must be non-null.
     */
    private List<ConfigList> itemDetailsList;
    private LayoutInflater l_Inflater;

    public ItemListConfig(Context context, List<ConfigList> results) {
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
        // The position doubles as the id, so ids stay tied to the list order.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // With a null parent, the root's layout_ attributes from the XML are not applied; the
            // matching lint warning is suppressed above.
            convertView = l_Inflater.inflate(R.layout.lst_config, null);
            holder = new ViewHolder();
            holder.txvListConfigTitulo = convertView.findViewById(R.id.txvListaConfigTitulo);
            holder.txvListConfigDescricao = convertView.findViewById(R.id.txvListaConfigDescricao);
            holder.valueTextView = convertView.findViewById(R.id.value_textview);
            holder.chkListConfig = convertView.findViewById(R.id.chkListaConfig);
            holder.linearOpcaoMenu = convertView.findViewById(R.id.linearOpcaoMenu);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConfigList itemDetailList = itemDetailsList.get(position);

        // Hidden first and shown again only when the item asks for it, because a recycled row may
        // still show the previous item's checkbox.
        holder.chkListConfig.setVisibility(View.GONE);

        if (itemDetailList.isMostraCheck()) {
            holder.chkListConfig.setVisibility(View.VISIBLE);
        }

        // Only the row whose id equals INFORME_PROX_ATUALIZACAO turns grey; the else branch
        // restores white so recycled rows don't keep the grey.
        if (itemDetailList.getId() == ConfigActivity.INFORME_PROX_ATUALIZACAO) {
            holder.linearOpcaoMenu.setBackgroundColor(Color.parseColor("#BDBDBD"));
        } else {
            holder.linearOpcaoMenu.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        holder.txvListConfigTitulo.setText(itemDetailList.getTitulo());
        holder.txvListConfigDescricao.setText(Html.fromHtml(itemDetailList.getDescricao()));

        holder.chkListConfig.setChecked(itemDetailList.isSelecionado());

        // A non-empty value is rendered as HTML and shown; a null or empty value clears the text
        // and removes the view with GONE.
        if (!TextUtils.isEmpty(itemDetailList.getValue())) {
            holder.valueTextView.setText(Html.fromHtml(itemDetailList.getValue()));
            holder.valueTextView.setVisibility(View.VISIBLE);
        } else {
            holder.valueTextView.setText("");
            holder.valueTextView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView txvListConfigTitulo;
        TextView txvListConfigDescricao;
        TextView valueTextView;
        CheckBox chkListConfig;
        LinearLayout linearOpcaoMenu;
    }

}
