/*
 * A contact entity stored in CONTATO_IPBX, with name and detail columns plus sets of phones and
 * emails. The two comparison methods check whether a given set holds the same elements as this
 * contact's set, judged by size and by each element's equals.
 */
package com.privodex.models;

import br.com.telein.androidframework.dominio.GenericEntity;
import br.com.telein.androidframework.util.Util;

import java.util.Iterator;
import java.util.Set;

public class ContatoIPBX extends GenericEntity<Long> {

    public static final String TABLE_NAME = "CONTATO_IPBX";

    public static final String COLUMN_NOME = "NOME";
    public static final String COLUMN_DETALHE = "DETALHE";

    private String nome;
    private Set<TelefoneIPBX> numeros;
    private Set<EmailIPBX> emails;
    private String detalhe;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Set<TelefoneIPBX> getNumeros() {
        return numeros;
    }

    public void setNumeros(Set<TelefoneIPBX> numeros) {
        this.numeros = numeros;
    }

    public Set<EmailIPBX> getEmails() {
        return emails;
    }

    public void setEmails(Set<EmailIPBX> emails) {
        this.emails = emails;
    }

    public String getDetalhe() {
        return detalhe;
    }

    public void setDetalhe(String detalhe) {
        this.detalhe = detalhe;
    }

    /**
     * Returns true when both sets are empty according to Util.isEmpty. Otherwise the sizes must
     * match, and each phone here must have an equal phone in outros, found by a linear scan that
     * uses only equals. For example, {A,B} against {B,A} gives true, and {A,B} against {A,C} gives
     * false. If numeros is null while outros is not empty, size() throws, and the catch returns
     * false.
     */
    public boolean isNumerosEquals(Set<TelefoneIPBX> outros) {
        if (Util.isEmpty(numeros) && Util.isEmpty(outros))
            return true;

        boolean result = false;
        try {
            if (this.numeros.size() == outros.size()) {
                boolean hasFound = false;
                for (TelefoneIPBX o1 : numeros) {
                    hasFound = false;
                    Iterator<TelefoneIPBX> iterator = outros.iterator();
                    while (iterator.hasNext()) {
                        if (o1.equals(iterator.next())) {
                            hasFound = true;
                            break;
                        }
                    }
                    if (!hasFound)
                        break;
                }

                // The loop breaks at the first phone without a match, so hasFound ends up true
                // only when every phone matched.
                result = hasFound;
            }
        } catch (Exception e) {
            // ignored
        }
        return result;
    }

    /**
     * Uses the same algorithm as isNumerosEquals, applied to emails and relying on
     * EmailIPBX.equals.
     */
    public boolean isEmailsEquals(Set<EmailIPBX> outros) {
        if (Util.isEmpty(emails) && Util.isEmpty(outros))
            return true;

        boolean result = false;
        try {
            if (this.emails.size() == outros.size()) {
                boolean hasFound = false;
                for (EmailIPBX o1 : emails) {
                    hasFound = false;
                    Iterator<EmailIPBX> iterator = outros.iterator();
                    while (iterator.hasNext()) {
                        if (o1.equals(iterator.next())) {
                            hasFound = true;
                            break;
                        }
                    }
                    if (!hasFound)
                        break;
                }

                // hasFound is true only if the loop finished without a miss.
                result = hasFound;
            }
        } catch (Exception e) {
            // ignored
        }

        return result;
    }

}
