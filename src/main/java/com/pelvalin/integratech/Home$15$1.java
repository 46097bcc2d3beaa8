/*
 * Restarts the media center once, just before the home container next draws, then unregisters
 * itself so later draws do not restart it again.
 */
package com.pelvalin.integratech;

import android.view.ViewTreeObserver;

class Home$15$1 implements ViewTreeObserver.OnPreDrawListener {
    final Home$15 outer;

    Home$15$1(Home$15 outer) {
        this.outer = outer;
    }

    public boolean onPreDraw() {
        outer.home.mediaCenter.onStart();
        outer.home.homeBaseContainer.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
