/*
 * Pairs a display label with an int so an ArrayAdapter shows the label through toString while code
 * reads the value back.
 */
package com.zenrotro.belnevia.ui;

import android.widget.ArrayAdapter;

public class LabeledValue
{
    private String label;
    private int value;

    public LabeledValue(String label, int value)
    {
        this.label = label;
        this.value = value;
    }

    /**
     * Returns the index of the first item with a matching value, or 0 when none matches or the
     * adapter is empty.
     */
    public static int findPosition(ArrayAdapter<LabeledValue> adapter, int value)
    {
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (adapter.getItem(i).getValue() == value)
                return i;
        }
        return 0;
    }

    public int getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        return this.label;
    }
}
