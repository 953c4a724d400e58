// Plain stand-in for the achartengine class org.achartengine.renderer.DefaultRenderer, written for this project.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries one SimpleSeriesRenderer per series item.
 */
public class DefaultRenderer
{
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();

    public void addSeriesRenderer(SimpleSeriesRenderer renderer)
    {
        mRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index)
    {
        return mRenderers.get(index);
    }
}
