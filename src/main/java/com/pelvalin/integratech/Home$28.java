package com.pelvalin.integratech;

import com.pelvalin.integratech.controller.NavigationTreeElementViewHolder;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;

class Home$28 implements RESTClient.ViewModifyResultReceiver {
    final Home outer;
    final int defaultViewId;

    Home$28(Home outer, int defaultViewId) {
        this.outer = outer;
        this.defaultViewId = defaultViewId;
    }

    public void onViewModificationSuccess(int viewId) {
        Log.d(outer.TAG, "Default view set successfully");
        // The old default node must lose its underline before setDefaultNode changes what
        // getDefaultNode returns.
        outer.runOnUiThread(() -> {
            ((NavigationTreeElementViewHolder) outer.treeBuilder.getDefaultNode().getViewHolder()).setUnderline(false);
            outer.treeBuilder.setDefaultNode(null, defaultViewId);
            ((NavigationTreeElementViewHolder) outer.treeBuilder.getDefaultNode().getViewHolder()).setUnderline(true);
        });
    }

    public void onError(int code, String message) {
        Log.e(outer.TAG, "Failed to set the default view. Error code = " + code);
        outer.evaluateRESTError(code);
    }
}
