/*
 * A history entry stored in HISTORICO, either a call or a lookup, that is also Parcelable. The
 * Parcel constructor and writeToParcel must share one fixed layout: the id as a long, then a
 * four-string array, then a three-int array. Null ints and a null id are written as 0 and come
 * back as 0, not null, after a round trip.
 */
package com.privodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.telein.androidframework.dominio.GenericEntity;

public class Historico extends GenericEntity<Long> implements Parcelable {

    public static final String TABLE_NAME = "HISTORICO";

    public static final String COLUMN_NUMERO = "NUMERO";
    public static final String COLUMN_DATA = "DATA";
    public static final String COLUMN_DURACAO = "DURACAO";
    public static final String COLUMN_TIPO_HISTORICO = "TIPO_HISTORICO";
    public static final String COLUMN_TIPO_LIGACAO = "TIPO_LIGACAO";
    public static final String COLUMN_OPERADORA = "OPERADORA";
    public static final String COLUMN_GRAVACAO = "GRAVACAO";

    /**
     * These are the values for tipoHistorico. The phone-state receiver stores incoming calls with
     * TIPO_HISTORICO_LIGACAO.
     */
    public static final int TIPO_HISTORICO_LIGACAO = 1;
    public static final int TIPO_HISTORICO_CONSULTA = 2;
    public static final int TIPO_HISTORICO_IPBX = 3;

    /**
     * These are the values for tipoLigacao, for example TIPO_LIGACAO_RECEBIDA for a received call.
     */
    public static final int TIPO_LIGACAO_RECEBIDA = 1;
    public static final int TIPO_LIGACAO_FEITA = 2;
    public static final int TIPO_LIGACAO_PERDIDA = 3;

    private String numero;
    private String data;
    private Integer duracao;
    private Integer tipoHistorico;
    private Integer tipoLigacao;
    private String operadora;
    private String gravacao;


    /**
     * Used when entries are built in code and then filled through the setters.
     */
    public Historico() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. The array sizes must equal the written
     * lengths, or readStringArray and readIntArray fail.
     */
    public Historico(Parcel in) {
        String[] arrayData = new String[4];
        int[] arrayInt = new int[3];

        // An entry written without an id comes back with id 0, not null.
        this.setId(in.readLong());
        in.readStringArray(arrayData);
        in.readIntArray(arrayInt);

        this.numero = arrayData[0];
        this.data = arrayData[1];
        this.operadora = arrayData[2];
        this.gravacao = arrayData[3];

        // The ints are auto-boxed, so for example a tipoLigacao written as 0 because it was null
        // is read back as 0.
        this.duracao = arrayInt[0];
        this.tipoHistorico = arrayInt[1];
        this.tipoLigacao = arrayInt[2];
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Integer getDuracao() {
        return duracao;
    }

    public void setDuracao(Integer duracao) {
        this.duracao = duracao;
    }

    public Integer getTipoHistorico() {
        return tipoHistorico;
    }

    public void setTipoHistorico(Integer tipoHistorico) {
        this.tipoHistorico = tipoHistorico;
    }

    public Integer getTipoLigacao() {
        return tipoLigacao;
    }

    public void setTipoLigacao(Integer tipoLigacao) {
        this.tipoLigacao = tipoLigacao;
    }

    public String getOperadora() {
        return operadora;
    }

    public void setOperadora(String operadora) {
        this.operadora = operadora;
    }

    public String getGravacao() {
        return gravacao;
    }

    public void setGravacao(String gravacao) {
        this.gravacao = gravacao;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Index layout shared with the Parcel constructor. The strings are numero, data, operadora
        // and gravacao. The ints are duracao, tipoHistorico and tipoLigacao. An unset id or int
        // (as on a lookup entry) is written as 0, the value the DAO reads for a NULL column.
        String[] arrayData = new String[4];
        int[] arrayInt = new int[3];

        arrayData[0] = this.numero;
        arrayData[1] = this.data;
        arrayData[2] = this.operadora;
        arrayData[3] = this.gravacao;

        arrayInt[0] = this.duracao != null ? this.duracao : 0;
        arrayInt[1] = this.tipoHistorico != null ? this.tipoHistorico : 0;
        arrayInt[2] = this.tipoLigacao != null ? this.tipoLigacao : 0;

        // The id goes first so that it lines up with the first read in the Parcel constructor.
        dest.writeLong(this.getId() != null ? this.getId() : 0);
        dest.writeStringArray(arrayData);
        dest.writeIntArray(arrayInt);
    }

    /**
     * A raw Creator that rebuilds entries through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public Historico createFromParcel(Parcel in) {
            return new Historico(in);
        }

        // Returns an empty array of the requested size, which Parcel fills when it unmarshals
        // arrays of entries.
        public Historico[] newArray(int size) {
            return new Historico[size];
        }
    };
}
