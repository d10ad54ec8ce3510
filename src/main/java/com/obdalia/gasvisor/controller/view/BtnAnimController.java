/*
 * Plays an Animation on one View and applies the target visibility only when the animation ends,
 * so a hide animation runs while the view is still visible. A call does nothing if the view
 * already has that visibility or while a previous animation is still running.
 */
package com.obdalia.gasvisor.controller.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * <div class="ru">
 *
 * Класс, управляющий анимацией показа и скрытия View
 *
 * </div>
 */
public class BtnAnimController {

    private View view;
    /**
     * Cleared in onAnimationStart and set again in onAnimationEnd. It starts true so the first
     * call can run.
     */
    private boolean finished = true;

    public BtnAnimController(View view){
        this.view = view;
    }

    public void startAnim(Animation animation, final int visibility){
        if(visibility != view.getVisibility() && finished) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    finished = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(visibility);
                    finished = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
    }
}
