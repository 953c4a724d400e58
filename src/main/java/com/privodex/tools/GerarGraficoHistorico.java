/*
 * Counts the calls per carrier into an insertion-ordered map, then adds each carrier as a pie
 * slice with a renderer of its own colour, and returns the chart view from ChartFactory. An empty
 * list gives a chart with no slices.
 */
package com.privodex.tools;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.privodex.models.Historico;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pie chart of the given calls, one slice per carrier with its number of calls. Calls without a
 * carrier form one slice.
 */
public class GerarGraficoHistorico
{
    /**
     * Eight colours are used in turn; the ninth carrier wraps back to the first, since 8 % 8 is 0.
     */
    private static final int[] CORES = {Color.rgb(33, 150, 243), Color.rgb(244, 67, 54),
            Color.rgb(76, 175, 80), Color.rgb(255, 152, 0), Color.rgb(156, 39, 176),
            Color.rgb(0, 150, 136), Color.rgb(121, 85, 72), Color.rgb(96, 125, 139)};

    public GraphicalView getGraphicalView(Context context, List<Historico> historicos)
    {
        // Carriers keep the order of their first call in the list.
        Map<String, Integer> ligacoesPorOperadora = new LinkedHashMap<>();
        for (Historico historico : historicos)
        {
            // Trimmed, so names that differ only by surrounding spaces count as one carrier; null
            // and blank names fall into the single unknown slice.
            String operadora = historico.getOperadora() == null ? "" : historico.getOperadora().trim();
            if (TextUtils.isEmpty(operadora))
                operadora = "Desconhecida";

            Integer total = ligacoesPorOperadora.get(operadora);
            ligacoesPorOperadora.put(operadora, total == null ? 1 : total + 1);
        }

        CategorySeries series = new CategorySeries("Ligações por operadora");
        DefaultRenderer renderer = new DefaultRenderer();
        int i = 0;
        for (Map.Entry<String, Integer> entry : ligacoesPorOperadora.entrySet())
        {
            series.add(entry.getKey(), entry.getValue());
            // One renderer per slice, added in the same order as the series, so the nth slice gets
            // the nth colour.
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(CORES[i++ % CORES.length]);
            renderer.addSeriesRenderer(r);
        }

        return ChartFactory.getPieChartView(context, series, renderer);
    }
}
