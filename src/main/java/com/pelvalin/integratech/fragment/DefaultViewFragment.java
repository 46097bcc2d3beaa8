/*
 * Shows a tree of views and lets the user pick one as the default, highlighting the choice and
 * naming it in the toolbar. The owner must call setViews before the view is created, because
 * onCreateView builds the tree only once, through populateList; otherwise the toolbar shows the
 * no-view message. Clicks arrive in onClick, which moves the highlight and the default flag to the
 * clicked node. It also updates the static viewId that the whole process shares.
 */
package com.pelvalin.integratech.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.NavigationTreeBuilder;
import com.pelvalin.integratech.controller.NavigationTreeElementViewHolder;
import com.pelvalin.integratech.rest.View;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.List;

public class DefaultViewFragment extends Fragment implements TreeNode.TreeNodeClickListener {

    /**
     * Prefix of every toolbar title here, loaded from a string resource in onCreateView before
     * populateList uses it.
     */
    private static String KEY_ACTIONBAR_TITLE;
    public static final byte NO_VIEW_ID = -1;
    /**
     * Shared by all instances; reset to NO_VIEW_ID on each tree build and changed only by onClick.
     */
    public static int viewId = NO_VIEW_ID;

    private Toolbar toolbar;
    private TreeNode currentNode;
    private NavigationTreeBuilder treeBuilder;
    private List<View> views;
    private android.view.View view;

    public DefaultViewFragment() {
        // Required empty public constructor
    }

    public List<View> getViews() {
        return views;
    }

    @Override
    public void onClick(TreeNode view, Object object) {

        // Only one node stays highlighted: the previous selection is cleared before the new one is
        // marked.
        if (currentNode != null) {

            ((NavigationTreeElementViewHolder)currentNode.getViewHolder()).setHighlight(false);

        }

        toolbar.setTitle(KEY_ACTIONBAR_TITLE + ((View) view.getValue()).getName());
        ((NavigationTreeElementViewHolder)view.getViewHolder()).setHighlight(true);

        int currentViewId = ((View) view.getValue()).getId();

        // Clicking the same node twice toggles the id: with id 5, the first click stores 5 and the
        // second stores NO_VIEW_ID, while the default flag stays on that node.
        if (viewId == currentViewId) {

            viewId = NO_VIEW_ID;

        } else {

            viewId = currentViewId;

        }

        ((View) currentNode.getValue()).setDefault(false);
        // The default flag moves from the previous node to the clicked one, so exactly one view
        // carries it after the switch.
        currentNode = view;
        ((View) currentNode.getValue()).setDefault(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search overflow menu replaces the menu only in the SETTINGS_VIEWS state, with its
        // settings item hidden.
        if ( FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.SETTINGS_VIEWS) ) {
            menu.clear();
            if ( getActivity() != null ) {
                getActivity().getMenuInflater().inflate(R.menu.overflow_menu_fragment_search, menu);
            }
            menu.findItem(R.id.overflow_menu_settings).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public android.view.View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
                                         ) {

        DefaultViewFragment.KEY_ACTIONBAR_TITLE = getString(R.string.preference_default_view_fragment_title);
        view = inflater.inflate(R.layout.default_view_fragment, container, false);
        toolbar = view.findViewById(R.id.activity_home_toolbar);
        treeBuilder = new NavigationTreeBuilder();
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true);

        // Runs last, because it needs toolbar, treeBuilder and view already assigned.
        populateList();

        return view;

    }

    public void setViews(List<View> views) {

        this.views = views;

    }

    private void populateList() {

        // Without a list there is nothing to build, so only the placeholder title is shown.
        if (views == null || treeBuilder == null) {

            toolbar.setTitle(R.string.default_view_no_view_available);
            return;

        }

        treeBuilder.setViewList(views);
        treeBuilder.buildView(getActivity());
        // A fresh tree starts with no chosen view, whatever was stored before.
        viewId = NO_VIEW_ID;

        AndroidTreeView tView = treeBuilder.getTreeView();

        FrameLayout container = view.findViewById(R.id.default_view_tree_container);

        // Clearing the container first keeps a rebuilt tree from being stacked on an older one.
        container.removeAllViews();

        tView.setDefaultNodeClickListener(this);

        currentNode = treeBuilder.getDefaultNode();

        // With no default node the tree is never added and the placeholder title is shown instead.
        if (currentNode != null) {

            toolbar.setTitle(KEY_ACTIONBAR_TITLE + ((View) currentNode.getValue()).getName());
            container.addView(tView.getView());
            // Auto toggle is off and all nodes are expanded, so a tap only selects a node.
            tView.setUseAutoToggle(false);
            tView.expandAll();
            ((NavigationTreeElementViewHolder)currentNode.getViewHolder()).setUnderline(true);
            ((NavigationTreeElementViewHolder)currentNode.getViewHolder()).setHighlight(true);

        } else {

            toolbar.setTitle(R.string.default_view_no_view_available);

        }

    }

}
