package com.privodex.tools;

import com.privodex.models.Historico;

import java.util.Comparator;

/**
 * Sorts groups by their latest call, newest first. DATA is "yyyy-MM-dd HH:mm:ss", so it sorts
 * as text. Empty groups go last.
 */
public class GrupoHistoricoComparator implements Comparator<GrupoHistorico> {

    @Override
    public int compare(GrupoHistorico g1, GrupoHistorico g2) {
        String d1 = getData(g1.getLastHistorico());
        String d2 = getData(g2.getLastHistorico());
        return d2.compareTo(d1);
    }

    private static String getData(Historico historico) {
        return historico == null || historico.getData() == null ? "" : historico.getData();
    }
}
