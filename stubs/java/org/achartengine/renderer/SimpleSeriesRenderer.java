// Plain stand-in for the achartengine class org.achartengine.renderer.SimpleSeriesRenderer, written for this project.
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Carries the colour of one series item.
 */
public class SimpleSeriesRenderer
{
    private int mColor = Color.BLUE;

    public int getColor()
    {
        return mColor;
    }

    public void setColor(int color)
    {
        mColor = color;
    }
}
