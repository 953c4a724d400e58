// Plain stand-in for the achartengine class org.achartengine.ChartFactory, written for this project.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Builds chart views; only the pie chart is provided.
 */
public class ChartFactory
{
    private ChartFactory()
    {
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer)
    {
        return new GraphicalView(context, dataset, renderer);
    }
}
