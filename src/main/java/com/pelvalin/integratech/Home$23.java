package com.pelvalin.integratech;

import android.view.ViewTreeObserver;

class Home$23 implements ViewTreeObserver.OnPreDrawListener {
    final Home outer;

    Home$23(Home outer) {
        this.outer = outer;
    }

    public boolean onPreDraw() {
        // The media center may be null here; the listener still removes itself, so it runs once.
        if (outer.mediaCenter != null) {
            outer.mediaCenter.onStart();
        }

        outer.homeBaseContainer.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
