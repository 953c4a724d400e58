package com.privodex.models;

/**
 * One row of the settings list: an option id, its texts, an optional value line and an optional
 * check box with its state.
 */
public class ConfigList {

    private int id;
    private String titulo;
    private String descricao;
    private String value;
    private boolean mostraCheck;
    private boolean selecionado;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isMostraCheck() {
        return mostraCheck;
    }

    public void setMostraCheck(boolean mostraCheck) {
        this.mostraCheck = mostraCheck;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }
}
