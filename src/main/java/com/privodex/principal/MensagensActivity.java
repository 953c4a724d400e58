/*
 * Loads all stored messages through MensagemDao, sorts them newest first and hands them to a
 * MensagemAdapter, with an empty view when there are none. A tap shows the message in a dialog. An
 * unread message is also marked read and saved, and then the whole list is reloaded so the adapter
 * shows its new state.
 */
package com.privodex.principal;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.privodex.dao.MensagemDao;
import com.privodex.models.Mensagem;
import com.privodex.tools.MensagemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Server messages, newest first. Opening one shows its body and marks it as read.
 */
public class MensagensActivity extends AppCompatActivity
{
    private ListView lstMensagens;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensagens);
        setTitle(R.string.mensagens_titulo);

        lstMensagens = findViewById(R.id.lstMensagens);
        lstMensagens.setEmptyView(findViewById(R.id.txtMensagensVazio));
        lstMensagens.setOnItemClickListener((parent, view, position, id) ->
        {
            Mensagem mensagem = (Mensagem) lstMensagens.getItemAtPosition(position);
            new AlertDialog.Builder(this)
                    .setTitle(mensagem.getTitulo())
                    .setMessage(mensagem.getCorpo())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            // Already-read messages only open the dialog, with no database write or reload.
            if (!mensagem.isVisualizado())
            {
                mensagem.setVisualizado(true);
                MensagemDao dao = new MensagemDao().open();
                dao.save(mensagem);
                dao.close();
                carregarMensagens();
            }
        });

        carregarMensagens();
    }

    private void carregarMensagens()
    {
        MensagemDao dao = new MensagemDao().open();
        // Copied into a new ArrayList so the sort works on a list owned here. In the sort,
        // String.valueOf turns a null date into "null", which is greater than any text starting
        // with a digit, so undated messages come first.
        List<Mensagem> mensagens = new ArrayList<>(dao.findAll());
        dao.close();

        // DATA is "yyyy-MM-dd HH:mm:ss", so the text order is the date order.
        Collections.sort(mensagens, (a, b) -> String.valueOf(b.getData()).compareTo(String.valueOf(a.getData())));
        lstMensagens.setAdapter(new MensagemAdapter(this, mensagens));
    }
}
