/*
 * Animator listener whose actionType picks the reaction. Type 0 sets the target's reveal info c to
 * Float.MAX_VALUE when the animation ends. Any other type calls target.b() at the end, and type 1
 * also calls target.a() at the start.
 */
package app.ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import x4.e;
import x4.f;

public final class RevealActionListener extends AnimatorListenerAdapter {

    public final int actionType;
    public final f target;

    public RevealActionListener(f target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (actionType) {
            case 0:
                setMax();
                break;
            default:
                target.b();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (actionType) {
            case 1:
                target.a();
                break;
            default:
                super.onAnimationStart(animation);
        }
    }

    /**
     * Fetches the reveal info, sets its c field, and hands the same object back through
     * setRevealInfo.
     */
    private void setMax() {
        e circularRevealInfo = target.getRevealInfo();
        circularRevealInfo.c = Float.MAX_VALUE;
        target.setRevealInfo(circularRevealInfo);
    }

}
