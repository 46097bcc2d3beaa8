/*
 * Turns a flat list of REST views into a navigation tree for AndroidTreeView. setViewList must run
 * before buildView: it indexes views by id, copies each child's index from the map entry with the
 * same id, and sorts every child list. buildView sorts the views and builds a branch for each one
 * without a parent, resolving children recursively through the map. While building, it records the
 * default node and the node whose id matches the selection saved in shared preferences.
 * setLastSelectedNode and clearLastSelectedNode write that saved id, and both need buildView to
 * have set prefs first.
 */
package com.pelvalin.integratech.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;

import com.pelvalin.logger.Log;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class NavigationTreeBuilder {
    private static final String TAG = NavigationTreeBuilder.class.getCanonicalName();

    /**
     * Preference key holding the last selected view id; -1 means nothing is selected.
     */
    public static final String SELECTED_VIEW = "selected_view";

    @NonNull
    private TreeMap<Integer, com.pelvalin.integratech.rest.View> viewMap = new TreeMap<>();
    private TreeNode defaultNode;
    private TreeNode lastSelectedNode;
    private TreeNode root;
    private AndroidTreeView tView;
    private SharedPreferences prefs;

    public void buildView(Context context) {
        root = new TreeNode(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All views are sorted and roots are filtered out afterwards, so root order follows the
        // comparator.
        List<com.pelvalin.integratech.rest.View> rootViews = new ArrayList<>(viewMap.values());

        // Sort by index property.
        Collections.sort(rootViews, new com.pelvalin.integratech.rest.View.ViewComparator());

        tView = new AndroidTreeView(context, root);
        for (com.pelvalin.integratech.rest.View v : rootViews) {
            if (v.getParent() == null) {
                root.addChild(buildBranch(v));
            }
        }
        // Each node's row is created by instantiating this holder class.
        tView.setDefaultViewHolder(NavigationTreeElementViewHolder.class);

    }

    /**
     * With no explicit default, the first root branch is cached and returned; it returns null when
     * the tree has no roots, and throws if buildView has not run.
     */
    public TreeNode getDefaultNode() {
        if (defaultNode == null) {
            // if there's no default node set, pick the first branch of the tree
            if (root.getChildren() != null && !root.getChildren().isEmpty()) {
                defaultNode = root.getChildren().get(0);
            } else {
                // if there are no views, return null
                return null;
            }
        }
        return defaultNode;
    }

    public TreeNode getLastSelectedNode() {
        return lastSelectedNode;
    }

    public TreeNode getRootNode() {
        return root;
    }

    public AndroidTreeView getTreeView() {
        return tView;
    }

    @NonNull
    public TreeMap<Integer, com.pelvalin.integratech.rest.View> getViewMap() {
        return viewMap;
    }

    /**
     * Needs buildView to have run, because prefs is only set there.
     */
    public void clearLastSelectedNode() {
        prefs.edit().putInt(SELECTED_VIEW, -1).apply();
        lastSelectedNode = null;
    }

    public void setDefaultNode(TreeNode defaultNode) {
        this.defaultNode = defaultNode;
    }

    /**
     * Depth-first search that checks a node's children before the node itself, so the last match
     * in that order wins. A null list starts from the root's children, and every node value must
     * be a REST View for the cast.
     */
    public void setDefaultNode(List<TreeNode> treeNodes, int targetDefault) {

        List<TreeNode> searchList = treeNodes;
        if (searchList == null) {
            searchList = root.getChildren();
        }
        for (int i = 0; i < searchList.size(); i++) {
            if (searchList.get(i).getChildren() != null && searchList.get(i).getChildren().size() > 0) {
                setDefaultNode(searchList.get(i).getChildren(), targetDefault);
            }
            if (((com.pelvalin.integratech.rest.View) searchList.get(i).getValue()).getId() == targetDefault) {
                defaultNode = searchList.get(i);
            }
        }
    }

    public void setLastSelectedNode(TreeNode lastSelectedNode, int viewId) {
        prefs.edit().putInt(SELECTED_VIEW, viewId).apply();
        this.lastSelectedNode = lastSelectedNode;
    }

    /**
     *
     * setViewList                                  Stores the list of views. This should be called before buildView
     *                                              is called to build the navigator
     *
     * @param views the views to store
     */
    public void setViewList(List<com.pelvalin.integratech.rest.View> views) {

        // Fill the map with the fresh view list.
        viewMap.clear();
        for (com.pelvalin.integratech.rest.View view : views) {
            viewMap.put(view.getId(), view);
        }

        // Update child indexes.
        for (com.pelvalin.integratech.rest.View view : viewMap.values()) {
            List<com.pelvalin.integratech.rest.View> children = view.getChildren();

            // Views with a null or empty child list have nothing to copy or sort.
            if (children == null || children.size() <= 0) {
                // If the view has no children, skip it.
                continue;
            }

            for (com.pelvalin.integratech.rest.View child : children) {
                // Child entries may be separate objects from the map's views; copying the map's
                // index makes the sort below follow the map's ordering. Ids missing from the map
                // are logged and keep their own index.
                com.pelvalin.integratech.rest.View vi = viewMap.get(child.getId());
                if (vi != null) {
                    child.setIndex(vi.getIndex());
                } else {
                    Log.d(TAG, "setViewList missing id: " + child.getId());
                }
            }

            // Sort children by index.
            Collections.sort(children, new com.pelvalin.integratech.rest.View.ViewComparator());
        }
    }

    /**
     * Recursively builds branches.
     * @param view  the view that represents the folder node
     * @return a tree node.
     */
    private TreeNode buildBranch(com.pelvalin.integratech.rest.View view) {
        TreeNode newNode = new TreeNode(view);
        List<com.pelvalin.integratech.rest.View> children = view.getChildren();
        // The saved selection is read again on every recursive call.
        int selectedViewId = prefs.getInt(SELECTED_VIEW, -1);

        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                // Children are resolved through the map, so tree nodes hold the map's view
                // objects, not the child-list entries.
                com.pelvalin.integratech.rest.View child = viewMap.get(children.get(i).getId());
                if (child != null) {
                    newNode.addChild(buildBranch(viewMap.get(children.get(i).getId())));
                } else {
                    Log.d(TAG, "buildBranch missing id: " + children.get(i).getId());
                }
            }
        }

        // Children are built before this check, so when several views are marked default, the last
        // one built wins, and a parent beats its own children.
        if (view.isDefault()) {
            defaultNode = newNode;
        }

        if (view.getId() == selectedViewId) {
            lastSelectedNode = newNode;
        }

        return newNode;
    }
}
