/*
 * An email entity in EMAIL_IPBX, linked to a contact through contatoId and carrying the address
 * and its type.
 */
package com.privodex.models;

import br.com.telein.androidframework.dominio.GenericEntity;
import br.com.telein.androidframework.util.Util;

public class EmailIPBX extends GenericEntity<Long> {

    public static final String TABLE_NAME = "EMAIL_IPBX";

    public static final String COLUMN_CONTATO_ID = "CONTATO_ID";
    public static final String COLUMN_EMAIL = "EMAIL";
    public static final String COLUMN_TIPO = "TIPO";

    private Long contatoId;
    private String email;
    private String tipo;

    public Long getContatoId() {
        return contatoId;
    }

    public void setContatoId(Long contatoId) {
        this.contatoId = contatoId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * Equality compares only contatoId, email and tipo and ignores the entity id.
     * ContatoIPBX.isEmailsEquals relies on this when it scans.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EmailIPBX)) {
            return false;
        }
        EmailIPBX outro = (EmailIPBX) obj;

        // The checks stop at the first field that differs, and any single mismatch makes the
        // result false.
        boolean result = true;
        if (Util.isNotEquals(this.contatoId, outro.getContatoId())) {
            result = false;
        }
        else if (Util.isNotEquals(this.email, outro.getEmail())) {
            result = false;
        }
        else if (Util.isNotEquals(this.tipo, outro.getTipo())) {
            result = false;
        }
        return result;
    }

}
