/*
 * Lets the host activity learn that a probing fragment has finished, and which one.
 */
package com.zenrotro.belnevia.ui;

import android.app.Fragment;

public interface ProbingCallback
{
    void onProbingFinished(Fragment fragment);
}
