/*
 * A LinearLayoutManager whose vertical scrolling can be switched off; while it is off,
 * canScrollVertically reports false whatever the base class says.
 */
package com.zenrotro.belnevia.ui.devicelist;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CustomLayoutManager extends LinearLayoutManager
{
    /**
     * Defaults to true, so the manager acts like a plain LinearLayoutManager until it is told
     * otherwise.
     */
    private boolean scrollEnabled = true;

    /**
     * Takes effect on the next call to canScrollVertically().
     */
    public void setScrollEnabled(boolean enabled)
    {
        this.scrollEnabled = enabled;
    }

    public CustomLayoutManager(Context context)
    {
        super(context);
    }

    public CustomLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically()
    {
        // Both conditions must hold: disabling always wins, and enabling never allows scrolling
        // where the base class returns false.
        return scrollEnabled && super.canScrollVertically();
    }
}
