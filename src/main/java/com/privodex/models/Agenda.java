/*
 * Holds one phone book entry as a plain mutable bean: each field has one getter and one setter
 * that store or return it with no check or conversion, and nothing in the class ties one field to
 * another. Every field except operadora starts at its Java default, 0 for the ints and null for
 * the references.
 */
package com.privodex.models;

import android.graphics.Bitmap;

/**
 * A phone (or e-mail) of a contact in the phone book, as kept in the Agenda table and shown on
 * the contact screens. The operator starts as "" so it can be compared without a null check.
 */
public class Agenda {

    private int idAgenda;
    private String telefone;
    /**
     * setOperadora(null) puts null back, so the empty-string default holds only until a caller
     * passes null.
     */
    private String operadora = "";
    private String nome;
    private String data;
    private String tipoLabel;
    private String lookupKey;
    private String imagem;
    /**
     * The Bitmap is held by reference: the setter keeps the caller's object and the getter returns
     * that same object.
     */
    private Bitmap imgBitmap;
    /**
     * isMigado, isPortado and nonoDigito are plain ints, not booleans, so the class puts no range
     * on them; whatever a caller sets is returned unchanged.
     */
    private int isMigado;
    private int isPortado;
    private int nonoDigito;
    /**
     * The int tipo and the text tipoLabel are set separately, and the class does not keep them in
     * step.
     */
    private int tipo;

    public int getIdAgenda() {
        return idAgenda;
    }

    public void setIdAgenda(int idAgenda) {
        this.idAgenda = idAgenda;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getOperadora() {
        return operadora;
    }

    public void setOperadora(String operadora) {
        this.operadora = operadora;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTipoLabel() {
        return tipoLabel;
    }

    public void setTipoLabel(String tipoLabel) {
        this.tipoLabel = tipoLabel;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public Bitmap getImgBitmap() {
        return imgBitmap;
    }

    public void setImgBitmap(Bitmap imgBitmap) {
        this.imgBitmap = imgBitmap;
    }

    public int getIsMigado() {
        return isMigado;
    }

    public void setIsMigado(int isMigado) {
        this.isMigado = isMigado;
    }

    public int getIsPortado() {
        return isPortado;
    }

    public void setIsPortado(int isPortado) {
        this.isPortado = isPortado;
    }

    public int getNonoDigito() {
        return nonoDigito;
    }

    public void setNonoDigito(int nonoDigito) {
        this.nonoDigito = nonoDigito;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }
}
