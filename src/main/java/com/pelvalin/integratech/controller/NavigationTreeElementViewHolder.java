/*
 * Renders one navigation tree node as a row: it inflates the element layout, shows the view name
 * indented by the node's level, and wires the arrow icon to expand or collapse the node through
 * the tree view. setHighlight and setUnderline restyle a row that already exists, so
 * createNodeView must have run first. toggle swaps the arrow image when the node's expanded state
 * changes. The arrow drawables are static and reloaded by each constructor call, so all holders
 * share the most recently loaded pair.
 */
package com.pelvalin.integratech.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalin.integratech.Home;
import com.pelvalin.integratech.R;
import com.unnamed.b.atv.model.TreeNode;

/**
 * Class that generates views for the navigation tree nodes
 */
public class NavigationTreeElementViewHolder extends TreeNode.BaseNodeViewHolder {
    /**
     * A single span per holder, so removeSpan can later find the same object after the text is
     * copied into a new SpannableString.
     */
    private UnderlineSpan underlineSpan = new UnderlineSpan();
    private static Drawable arrowDown;
    private static Drawable arrowRight;
    private ImageView icon;
    private TreeNode node;

    public NavigationTreeElementViewHolder(Context context) {
        super(context);
        this.context = context;
        arrowDown = ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_black);
        arrowRight = ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_right_black);
    }

    @Override
    public View createNodeView(TreeNode node, Object value) {
        View view = LayoutInflater.from(context).inflate(R.layout.navigation_tree_element, null, false);
        this.node = node;

        TextView tvValue = view.findViewById(R.id.navigation_tree_element_node_value);

        // A Home value gets the bare layout with no text, indent or icon wiring; any other value
        // must be a REST View, or the cast fails.
        if (!(value instanceof Home)) {
            com.pelvalin.integratech.rest.View nodeView = (com.pelvalin.integratech.rest.View) value;

            tvValue.setText(nodeView.getName());

            RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            int indentPx = (int) context.getResources().getDimension(R.dimen.navigator_item_padding);
            // Left margin is the padding dimension times (level - 1): level 1 gets 0, level 3 gets
            // twice the padding.
            relativeLayoutParam.setMargins(indentPx * (node.getLevel() - 1), 0, 0, 0);

            view.setLayoutParams(relativeLayoutParam);

            icon = view.findViewById(R.id.navigation_tree_element_node_icon);
            if (node.isLeaf()) {
                // INVISIBLE, unlike GONE, keeps the icon's space, so leaf names line up with those
                // of their siblings.
                icon.setVisibility(View.INVISIBLE);
            }
            final NavigationTreeElementViewHolder holder = this;
            // Raw pixel padding that enlarges the icon's touch area.
            icon.setPadding(20, 10, 10, 10);
            icon.setOnClickListener(view1 -> {
                holder.tView.toggleNode(node);
            });
        }

        return view;
    }

    /**
     * Color changes go on the parent of the element root; text weight and color go on the name
     * view.
     */
    public void setHighlight(boolean highlight) {
        RelativeLayout fragment;
        if (highlight) {
            fragment = (RelativeLayout) getView()
                    .findViewById(R.id.navigation_tree_element_root)
                    .getParent();
            fragment.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            ((TextView) getView()
                    .findViewById(R.id.navigation_tree_element_node_value))
                    .setTypeface(null, Typeface.BOLD);
            ((TextView) getView()
                    .findViewById(R.id.navigation_tree_element_node_value))
                    .setTextColor(ContextCompat.getColor(context, R.color.textColorHighlightDrawerMenu));
        } else {
            fragment = (RelativeLayout) getView()
                    .findViewById(R.id.navigation_tree_element_root)
                    .getParent();
            fragment.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            ((TextView) getView()
                    .findViewById(R.id.navigation_tree_element_node_value))
                    .setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            ((TextView) getView()
                    .findViewById(R.id.navigation_tree_element_node_value))
                    .setTypeface(null, Typeface.NORMAL);
        }
    }

    public void setUnderline(boolean underline) {
        TextView name = getView().findViewById(R.id.navigation_tree_element_node_value);
        if (underline) {
            CharSequence nodeName = name.getText();
            SpannableString spanString = new SpannableString(nodeName);
            spanString.setSpan(underlineSpan, 0, spanString.length(), 0);
            name.setText(spanString);
        } else {
            CharSequence nodeName = name.getText();
            SpannableString spanString = new SpannableString(nodeName);
            // Takes off the underline added earlier while keeping the text.
            spanString.removeSpan(underlineSpan);
            name.setText(spanString);
            name.invalidate();
        }
    }

    @Override
    public void toggle(boolean active) {
        // Shows the down arrow when expanded, the right arrow otherwise.
        if (!node.isLeaf() && icon != null) {
            icon.setImageDrawable(active ? arrowDown : arrowRight);
        }
    }
}
