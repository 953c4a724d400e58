// Plain stand-in for the achartengine class org.achartengine.GraphicalView, written for this project.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Draws a pie of the series on the left and one legend line per item ("name: value") on the
 * right, each in its renderer's colour.
 */
public class GraphicalView extends View
{
    private final CategorySeries mSeries;
    private final DefaultRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer)
    {
        super(context);
        mSeries = series;
        mRenderer = renderer;
        // Keeps the chart visible inside a wrap_content parent.
        setMinimumHeight((int) (200 * getResources().getDisplayMetrics().density));
    }

    /**
     * This stub lays out the pie and a legend of rounded values itself, drawing nothing when there
     * are no items or no positive total; achartengine's view instead delegates drawing to a chart
     * object built by ChartFactory.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int count = mSeries.getItemCount();
        double total = 0;
        for (int i = 0; i < count; i++)
            total += mSeries.getValue(i);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        float pad = textSize / 2;
        float diameter = Math.min(getWidth() / 2f, getHeight()) - 2 * pad;
        if (count == 0 || total <= 0 || diameter <= 0)
            return;

        mOval.set(pad, pad, pad + diameter, pad + diameter);
        mPaint.setTextSize(textSize);
        float angle = -90;
        float x = getWidth() / 2f + pad;
        for (int i = 0; i < count; i++)
        {
            float sweep = (float) (360 * mSeries.getValue(i) / total);
            int color = mRenderer.getSeriesRendererAt(i).getColor();
            mPaint.setColor(color);
            canvas.drawArc(mOval, angle, sweep, true, mPaint);
            angle += sweep;

            float y = pad + (i + 1) * textSize * 1.5f;
            canvas.drawRect(x, y - textSize, x + textSize, y, mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(mSeries.getCategory(i) + ": " + Math.round(mSeries.getValue(i)), x + textSize * 1.5f, y, mPaint);
        }
    }
}
