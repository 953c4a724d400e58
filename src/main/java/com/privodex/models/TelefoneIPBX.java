/*
 * A phone entity in TELEFONE_IPBX, linked to a contact through contatoId and carrying number,
 * type, codOperadora and its update date. equals and hashCode are built on the same four fields,
 * so phones behave consistently in hashed sets such as ContatoIPBX.numeros.
 */
package com.privodex.models;

import br.com.telein.androidframework.dominio.GenericEntity;
import br.com.telein.androidframework.util.Util;

import java.util.Objects;

public class TelefoneIPBX extends GenericEntity<Long> {

    public static final String TABLE_NAME = "TELEFONE_IPBX";

    public static final String COLUMN_CONTATO_ID = "CONTATO_ID";
    public static final String COLUMN_NUMERO = "NUMERO";
    public static final String COLUMN_TIPO = "TIPO";
    public static final String COLUMN_COD_OPERADORA = "COD_OPERADORA";
    /**
     * The update date is kept as a String, and no format is checked here.
     */
    public static final String COLUMN_DATA_ATUALIZACAO_OPERADORA = "DATA_ATUALIZACAO_OPERADORA";

    private Long contatoId;
    private String numero;
    private String tipo;
    private String codOperadora;
    private String dataAtualizacaoOperadora;

    public Long getContatoId() {
        return contatoId;
    }

    public void setContatoId(Long contatoId) {
        this.contatoId = contatoId;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getCodOperadora() {
        return codOperadora;
    }

    public void setCodOperadora(String codOperadora) {
        this.codOperadora = codOperadora;
    }

    public String getDataAtualizacaoOperadora() {
        return dataAtualizacaoOperadora;
    }

    public void setDataAtualizacaoOperadora(String dataAtualizacaoOperadora) {
        this.dataAtualizacaoOperadora = dataAtualizacaoOperadora;
    }

    /**
     * Two phones are equal when contatoId, numero, tipo and codOperadora match. The entity id and
     * dataAtualizacaoOperadora are ignored, so a new update date alone does not make two phones
     * differ. hashCode uses the same four fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TelefoneIPBX)) {
            return false;
        }
        TelefoneIPBX outro = (TelefoneIPBX) obj;

        // The checks stop at the first differing field, and each one goes through
        // Util.isNotEquals.
        boolean result = true;
        if (Util.isNotEquals(this.contatoId, outro.getContatoId())) {
            result = false;
        }
        else if (Util.isNotEquals(this.numero, outro.getNumero())) {
            result = false;
        }
        else if (Util.isNotEquals(this.tipo, outro.getTipo())) {
            result = false;
        }
        else if (Util.isNotEquals(this.codOperadora, outro.getCodOperadora())) {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields. For example, two phones that differ only in
        // dataAtualizacaoOperadora get the same hash and compare equal, so a HashSet keeps just
        // one of them.
        return Objects.hash(contatoId, numero, tipo, codOperadora);
    }
}
