/*
 * Height-animation update listener. It holds a ContentTabController.AnimationController and a
 * View, and on each animation frame passes the view and the running ValueAnimator to the
 * controller.
 */
package com.mirivio.android.itemdetails;

import android.animation.ValueAnimator;
import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentTabController$AnimationController$$Lambda$1 implements ValueAnimator.AnimatorUpdateListener {
    private final ContentTabController.AnimationController arg$1;
    private final View arg$2;

    private ContentTabController$AnimationController$$Lambda$1(ContentTabController.AnimationController animationController, View view) {
        this.arg$1 = animationController;
        // The view is fixed here, so every frame of this animator applies to that one view.
        this.arg$2 = view;
    }

    public static ValueAnimator.AnimatorUpdateListener lambdaFactory$(ContentTabController.AnimationController animationController, View view) {
        return new ContentTabController$AnimationController$$Lambda$1(animationController, view);
    }

    @LambdaForm$Hidden
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Called once per frame; the controller can read the current animated value from
        // valueAnimator.
        this.arg$1._lambda$getHeightAnimator$141(this.arg$2, valueAnimator);
    }
}
