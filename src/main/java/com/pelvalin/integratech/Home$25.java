/*
 * Handles the REST answer with a view's details. It restarts the periodic resubscribe schedule
 * and, when the answer belongs to the currently selected view, rebuilds the bundle list shown for
 * that view. The list is reconciled against a cache: cached entries are marked REMOVE, each
 * received bundle that matches one turns it CACHED, and new bundles are appended as ADD. The
 * result is sorted and handed to the adapter before the recycler view is refreshed. Empty bundles,
 * empty rendering types or a missing account end early with an empty or error layout.
 */
package com.pelvalin.integratech;

import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.rest.Bundle;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.rest.View;
import com.pelvalin.logger.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class Home$25 implements RESTClient.ViewDetailsReceiver {
    final Home outer;
    final int viewId;
    final boolean show;

    Home$25(Home outer, int viewId, boolean show) {
        this.outer = outer;
        this.viewId = viewId;
        this.show = show;
    }

    public void onViewDetails(View receivedView) {
        // A destroyed Home has stopped its resubscribing and unbound its views, so a late answer is dropped.
        if (outer.isDestroyed()) {
            return;
        }
        // Any previous executor is stopped and given up to 200 ms to finish before it is replaced,
        // so the old and new resubscribe schedules do not overlap.
        if (outer.scheduledThreadExecutor != null) {
            outer.scheduledThreadExecutor.shutdownNow();

            try {
                outer.scheduledThreadExecutor.awaitTermination(200L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(outer.TAG, "[stop] awaitTermination: " + e);
            }
        }

        // Pool size equals the processor count. The resubscribe task first runs after one period,
        // then again one period, in minutes, after each run ends; for example, with a period of 5
        // it runs at 5 minutes and then 5 minutes after each completion.
        outer.scheduledThreadExecutor = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());
        if (outer.resubscribeRunnable != null) {
            outer.scheduledThreadExecutor.scheduleWithFixedDelay(outer.resubscribeRunnable, outer.resubscribePeriod, outer.resubscribePeriod, TimeUnit.MINUTES);
        } else {
            Log.e(outer.TAG, "[populateDeviceView - onViewDetails] Cannot create the 'scheduledThreadExecutor', the runnable is null!");
        }

        // Answers for any other view skip the rebuild and only hide the layout and the progress
        // bar below.
        if (receivedView.getId() == outer.selectedViewId) {
            outer.runOnUiThread(() -> {
                outer.progressBar.setVisibility(android.view.View.GONE);
            });
            // Without a current node there is nothing to title or fill, so it returns without
            // hiding the layout.
            if (outer.currentNode == null) {
                return;
            }

            // The title is first taken from the current node, then overwritten by the name of the
            // view with this viewId from the tree, when the tree has one.
            outer.uiHandler.post(() -> {
                if (outer.toolbar != null && outer.currentNode != null) {
                    outer.toolbar.setTitle(((View) outer.currentNode.getValue()).getName());
                }

                View selectedView = (View) outer.treeBuilder.getViewMap().get(viewId);
                if (selectedView == null) {
                    return;
                }

                outer.toolbar.setTitle(selectedView.getName());
            });
            outer.renderingTypes = receivedView.getRenderingTypes();
            outer.toggleRenderingType();
            outer.supportInvalidateOptionsMenu();
            // Media from the previous view is stopped and cleared, and its bundle devices are
            // unsubscribed, before the new bundles are loaded.
            if (outer.mediaCenter != null) {
                outer.mediaCenter.onStop();
                outer.mediaCenter.onClear();
            }

            if (outer.deviceManager != null) {
                outer.deviceManager.unSubscribeBundleDevices(outer.getBundlesFromAdapter());
            }

            // A view with no bundles empties the cache and shows the empty layout named after the
            // current node.
            if (receivedView.getBundles().isEmpty()) {
                outer.currentBundles.clear();
                outer.layoutManager.showEmptyLayout(outer, ((View) outer.currentNode.getValue()).getName());
                return;
            }

            // With no rendering types nothing can be drawn, so the active type is cleared; the
            // cache keeps its entries in this case.
            if (outer.renderingTypes.isEmpty()) {
                outer.layoutManager.showEmptyLayout(outer, ((View) outer.currentNode.getValue()).getName());
                outer.currentRenderingType = null;
                return;
            }

            // The first rendering type in the received list becomes the active one.
            outer.currentRenderingType = ((View.ViewRenderingType) outer.renderingTypes.get(0)).getType();
            Log.d(outer.TAG, "onViewDetails: current rendering type: " + outer.currentRenderingType.name() + " on view id: " + viewId + " view name: " + outer.toolbar.getTitle());
            outer.currentBundles.clear();
            outer.account = outer.accountChooser.getLoggedInAccount(outer);
            if (outer.account == null) {
                outer.layoutManager.showErrorLayout(outer, outer.getString(R.string.error_not_found_account));
                return;
            }

            android.view.View nodeView = outer.currentNode.getViewHolder().getView();
            // The node's own bundles are reused as the cache only when its view carries the CACHED
            // tag; otherwise the list stays empty and the received bundles are taken as they are.
            if (nodeView != null && nodeView.getTag(outer.CACHED) != null) {
                outer.currentBundles.addAll(((View) outer.currentNode.getValue()).getBundles());
            }

            // With no cache, the received bundles are used directly and also stored on the node's
            // view, without any state marking.
            if (outer.currentBundles.isEmpty()) {
                outer.currentBundles.addAll(receivedView.getBundles());
                ((View) outer.currentNode.getValue()).setBundles(receivedView.getBundles(), outer.resolvableServerAddress);
            } else {
                // Mark every cached bundle for removal, then match the received bundles against the cache
                synchronized (outer.currentBundles) {
                    for (Iterator iterator = outer.currentBundles.iterator(); iterator.hasNext(); ) {
                        BundleData cachedData = (BundleData) iterator.next();
                        cachedData.setState(BundleData.BundleCacheState.REMOVE);
                    }
                }

                // Example: cache {A,B}, received {B,C}. A and B become REMOVE, B matches and turns
                // CACHED, and C finds no REMOVE match and is appended as ADD, leaving A REMOVE, B
                // CACHED and C ADD.
                for (Bundle bundle : receivedView.getBundles()) {
                    BundleData receivedData = new BundleData(bundle, outer.resolvableServerAddress);
                    boolean notFound = true;
                    synchronized (outer.currentBundles) {
                        Iterator iterator = outer.currentBundles.iterator();
                        BundleData cachedData = null;

                        while (iterator.hasNext()) {
                            cachedData = (BundleData) iterator.next();
                            // Entries already marked CACHED or ADD are skipped, and count as no
                            // match.
                            if (cachedData.getState() == BundleData.BundleCacheState.CACHED || cachedData.getState() == BundleData.BundleCacheState.ADD) {
                                continue;
                            }

                            if (cachedData.equals(receivedData)) {
                                cachedData.setState(BundleData.BundleCacheState.CACHED);
                                notFound = false;
                                break;
                            }
                        }

                        // The contains check keeps a received bundle from being added twice when
                        // its equal cached entry is already CACHED, for example when a bundle is
                        // repeated in the answer.
                        if (notFound && !outer.currentBundles.contains(receivedData)) {
                            receivedData.setState(BundleData.BundleCacheState.ADD);
                            outer.currentBundles.add(receivedData);
                        }
                    }
                }
            }

            // Sorting with the bundle comparator sets the display order before the adapter gets
            // the list, and the REMOVE entries are passed along with the rest.
            Collections.sort(outer.currentBundles, outer.bundleComparator);
            outer.setBundlesToAdapter(outer.currentBundles);
            outer.updateRecyclerViewData(outer.currentRenderingType, show);
        }

        // Reached for a non-selected view or after a completed rebuild; the early returns above
        // skip this.
        outer.layoutManager.hideLayout(outer);
        outer.runOnUiThread(() -> {
            outer.progressBar.setVisibility(android.view.View.GONE);
        });
    }

    /**
     * REST failures are logged and their code is passed to Home's error evaluation.
     */
    public void onError(int code, String message) {
        Log.e(outer.TAG, "[populateDeviceView] Code: " + code + ", message: " + message);
        outer.evaluateRESTError(code);
    }
}
