/*
 * Animates a view, here a floating action button, out while a RecyclerView scrolls and back in
 * when scrolling stops. The visible flag lets each animation start only on a change of state, so
 * repeated scroll events do not restart it. The animation callbacks switch the view's visibility:
 * VISIBLE as fab_enter starts, INVISIBLE once fab_exit ends.
 */
package com.zenrotro.belnevia.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.belnevia.R;

public class FabScrollListener extends RecyclerView.OnScrollListener implements Animation.AnimationListener {
    private View view;
    // Set once the exit animation has been started
    private boolean visible;
    private Animation showAnimation;
    private Animation hideAnimation;

    public FabScrollListener(View floatingActionButton, Context context) {
        super();

        this.view = floatingActionButton;

        this.showAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_enter);
        this.showAnimation.setAnimationListener(this);

        this.hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_exit);
        this.hideAnimation.setAnimationListener(this);

        this.visible = false;
    }


    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Any non-idle state, dragging or settling, plays fab_exit once; returning to idle plays
        // fab_enter once.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (this.visible) {
                view.startAnimation(showAnimation);
                this.visible = false;
            }
        } else if (!visible) {
            view.startAnimation(hideAnimation);
            this.visible = true;
        }
    }

    /**
     * Plays fab_exit and sets the flag, the same step as a scroll starting; hide() plays
     * fab_enter, the same step as scrolling stopping.
     */
    public void show() {
        if (!this.visible) {
            view.startAnimation(hideAnimation);
            this.visible = true;
        }
    }

    public void hide() {
        if (this.visible) {
            view.startAnimation(showAnimation);
            this.visible = false;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == showAnimation) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hiding only at the end keeps the view on screen while the exit animation runs.
        if (animation == hideAnimation) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
