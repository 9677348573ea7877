/*
 * Stand-in for the support library's internal one-shot pre-draw listener, which the library
 * does not make public: runs a Runnable once on the view's next pre-draw, then removes itself.
 */
package android.support.v4.a;

import android.view.View;
import android.view.ViewTreeObserver;

class ad implements ViewTreeObserver.OnPreDrawListener {
    private final View view;
    private final Runnable runnable;

    private ad(View view, Runnable runnable) {
        this.view = view;
        this.runnable = runnable;
    }

    static ad a(View view, Runnable runnable) {
        ad listener = new ad(view, runnable);
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        return listener;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        runnable.run();
        return true;
    }
}
