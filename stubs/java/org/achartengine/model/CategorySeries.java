// Plain stand-in for the achartengine class org.achartengine.model.CategorySeries, written for this project.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of (category, value) pairs.
 */
public class CategorySeries
{
    private final List<String> mCategories = new ArrayList<>();
    private final List<Double> mValues = new ArrayList<>();

    /**
     * The title is not drawn by this stand-in.
     */
    public CategorySeries(String title)
    {
    }

    public void add(String category, double value)
    {
        mCategories.add(category);
        mValues.add(value);
    }

    public String getCategory(int index)
    {
        return mCategories.get(index);
    }

    public double getValue(int index)
    {
        return mValues.get(index);
    }

    public int getItemCount()
    {
        return mCategories.size();
    }
}
