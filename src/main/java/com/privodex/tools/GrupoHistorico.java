package com.privodex.tools;

import com.privodex.models.Historico;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The history entries of one number. Rows are added oldest first and kept newest first, so the
 * iterator and getLastHistorico start at the latest call.
 */
public class GrupoHistorico {

    private final List<Historico> historicos = new ArrayList<>();

    public void addHistorico(Historico historico) {
        historicos.add(0, historico);
    }

    /**
     * The newest entry, or null for an empty group.
     */
    public Historico getLastHistorico() {
        return historicos.isEmpty() ? null : historicos.get(0);
    }

    public Iterator<Historico> getHistoricosIterator() {
        return historicos.iterator();
    }

    public int getGroupSize() {
        return historicos.size();
    }

    /**
     * Keeps only the entries whose tipoLigacao equals tipo; 0 keeps all.
     */
    public void filtrarListaHistoricoPorTipo(int tipo) {
        if (tipo == 0)
            return;

        Iterator<Historico> iterator = historicos.iterator();
        while (iterator.hasNext()) {
            Integer tipoLigacao = iterator.next().getTipoLigacao();
            if (tipoLigacao == null || tipoLigacao != tipo)
                iterator.remove();
        }
    }

    public Collection<Historico> getHistoricoTelefones() {
        return historicos;
    }
}
