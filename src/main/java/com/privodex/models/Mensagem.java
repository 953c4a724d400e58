/*
 * Carries one server message, with a Long id from GenericEntity, for MensagemDao and the message
 * list.
 */
package com.privodex.models;

import br.com.telein.androidframework.dominio.GenericEntity;

/**
 * A message sent by the server. The id is the server's; data is "yyyy-MM-dd HH:mm:ss".
 */
public class Mensagem extends GenericEntity<Long> {

    private String titulo;
    private String corpo;
    private String data;
    /**
     * MensagensActivity sets this true and saves the message the first time it is opened, so
     * unread messages can be told apart.
     */
    private boolean visualizado;

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCorpo() {
        return corpo;
    }

    public void setCorpo(String corpo) {
        this.corpo = corpo;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isVisualizado() {
        return visualizado;
    }

    public void setVisualizado(boolean visualizado) {
        this.visualizado = visualizado;
    }
}
