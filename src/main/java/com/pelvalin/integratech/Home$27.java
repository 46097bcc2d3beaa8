package com.pelvalin.integratech;

import com.pelvalin.integratech.controller.NavigationTreeBuilder;
import com.pelvalin.integratech.controller.NavigationTreeElementViewHolder;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.rest.View;
import com.pelvalin.logger.Log;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.List;

class Home$27 implements RESTClient.ViewListReceiver {
    final Home outer;

    Home$27(Home outer) {
        this.outer = outer;
    }

    public void onViews(Integer nrOfViews, final List<View> views) {
        Log.d(outer.TAG, "onViews nr of views: " + nrOfViews);
        // With no views, the empty layout is shown and any old view map is cleared, so lookups by
        // id find nothing.
        if (views.isEmpty()) {
            outer.layoutManager.showEmptyLayout(outer);
            if (outer.treeBuilder != null) {
                outer.treeBuilder.getViewMap().clear();
            }

        } else {
            // The tree is rebuilt from scratch on the UI handler, replacing the previous
            // navigation view.
            outer.uiHandler.post(() -> {
                outer.treeBuilder = new NavigationTreeBuilder();
                outer.treeBuilder.setViewList(views);
                outer.treeBuilder.buildView(outer.getApplicationContext());
                AndroidTreeView treeView = outer.treeBuilder.getTreeView();
                treeView.setUseAutoToggle(false);
                treeView.setDefaultAnimation(false);
                treeView.setDefaultNodeClickListener(outer);
                outer.navigationLayout.removeAllViews();
                android.view.View treeLayout = treeView.getView();
                outer.navigationLayout.addView(treeLayout);
                treeView.expandAll();
                // Selection falls back from the last selected node to the default node; with
                // neither, only the empty layout is shown.
                outer.currentNode = outer.treeBuilder.getLastSelectedNode();
                if (outer.currentNode == null) {
                    outer.currentNode = outer.treeBuilder.getDefaultNode();
                    if (outer.currentNode == null) {
                        outer.layoutManager.showEmptyLayout(outer);
                        return;
                    }
                }

                // Must be set before populateDeviceView, because its details response updates the
                // UI only when the ids match.
                outer.selectedViewId = ((View) outer.currentNode.getValue()).getId();
                outer.populateDeviceView(outer.selectedViewId, true);
                if (outer.treeBuilder.getDefaultNode() != null) {
                    ((NavigationTreeElementViewHolder) outer.treeBuilder.getDefaultNode().getViewHolder()).setUnderline(true);
                }
                ((NavigationTreeElementViewHolder) outer.currentNode.getViewHolder()).setHighlight(true);
                outer.onConfigurationChanged(outer.getResources().getConfiguration());
            });
        }
    }

    public void onError(int code, String message) {
        Log.e(outer.TAG, "[populateNavigationView] Populate navigation view error. code = " + code);
        // Code -113 re-requests the navigation views, and the error still goes to the shared
        // handler.
        if (code == -113) {
            outer.populateNavigationView();
        }

        outer.evaluateRESTError(code);
    }
}
