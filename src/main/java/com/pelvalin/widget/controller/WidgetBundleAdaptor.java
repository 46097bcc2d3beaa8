/*
 * Shows each stored widget description as a card in a RecyclerView, where the title can be edited
 * and the feature rows can be relabelled, dragged into a new order or removed. onBindViewHolder
 * fills a card through insertFeatureRows and wires its edit, delete and save controls.
 * enableWidgetEditing switches a card in or out of edit mode and stores the editable flag.
 * saveWidget writes each feature and the description through WidgetPersistency and refreshes the
 * placed home-screen widgets through BuildManager. Removing a card, or its last row, goes through
 * removeWidget, which calls widgetListener without a null check, so setWidgetListener must be
 * called before any removal.
 */
package com.pelvalin.widget.controller;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.ButtonBarLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.pelvalin.resources.Toast;
import com.pelvalin.widget.R;
import com.pelvalin.widget.WidgetPersistency;
import com.pelvalin.widget.manager.BuildManager;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.widget.storage.WidgetID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetBundleAdaptor extends RecyclerView.Adapter<WidgetBundleAdaptor.ViewHolder> {
	/**
	 * Shared by binding, removal and onCreateViewHolder. setWidgets keeps the caller's list itself
	 * when it is non-empty, so removals made here also change that list.
	 */
	private List<WidgetDescription> widgets = new ArrayList<>();
	/**
	 * Told the index of a removed card before the entry leaves the list.
	 */
	private WidgetListener widgetListener;

	// Each position gets its own view type so onCreateViewHolder can look up the matching widget
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return widgets.size();
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		final int adapterPosition = holder.getAdapterPosition();
		final WidgetDescription wd = widgets.get(adapterPosition);
		// The toggle passes the opposite of the label's enabled state, so tapping the icon on a
		// disabled label enters edit mode and tapping it again leaves it.
		holder.editIcon.setOnClickListener( v -> enableWidgetEditing(holder.mainLayout.getContext(), holder, wd, !holder.bundleLabel.isEnabled()));
		holder.deleteButton.setOnClickListener( v -> deleteWidget(holder.mainLayout.getContext(), holder, wd));
		holder.saveButton.setOnClickListener( v -> saveWidget(holder.mainLayout.getContext(),holder, wd));
		// A reused holder still carries the watcher for the description it showed before; dropping
		// it keeps later typing from renaming that older description.
		if (holder.titleWatcher != null) {
			holder.bundleLabel.removeTextChangedListener(holder.titleWatcher);
		}
		holder.titleWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				wd.setTitle(holder.bundleLabel.getText().toString());
			}
		};
		holder.bundleLabel.addTextChangedListener(holder.titleWatcher);
		// The watcher is attached before this setText, so filling the field writes the same title
		// back into wd.
		holder.bundleLabel.setText(wd.getTitle());
		insertFeatureRows(holder.mainLayout.getContext(), holder.featuresLayout, wd, position);
		// Swaps the list entries and rewrites their featureOrder so the next sort in
		// insertFeatureRows rebuilds this order. It also retags both views so removeFeature finds
		// the right index. Example: swapping rows 0 and 1 gives them featureOrder 0 and 1, tags
		// the first view 1 and the second view 0.
		holder.featuresLayout.setOnViewSwapListener(((firstView, firstPosition, secondView, secondPosition) -> {
			Collections.swap(wd.getFeatures(), firstPosition, secondPosition );
			wd.getFeatures().get(firstPosition).setFeatureOrder(firstPosition);
			firstView.setTag(secondPosition);
			wd.getFeatures().get(secondPosition).setFeatureOrder(secondPosition);
			secondView.setTag(firstPosition);
			// Putting the description stores no change made to features it already holds.
			WidgetPersistency.saveFeatureDescription(wd.getFeatures().get(firstPosition));
			WidgetPersistency.saveFeatureDescription(wd.getFeatures().get(secondPosition));
			WidgetPersistency.saveWidgetDescription(wd);
		}));
		Glide.with(holder.mainLayout.getContext()).load(wd.getIconPath()).into(holder.bundleIcon);
		// Rebinding a card whose stored flag is still editable brings it back in edit mode.
		if(wd.isEditable()){
			enableWidgetEditing(holder.mainLayout.getContext(), holder, wd, true);
		}
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// viewType equals the position (see getItemViewType), so this fetches the card's own
		// description, which the constructor uses only to load the icon.
		return new ViewHolder((CardView) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.widget_manager_bundle, parent, false), widgets.get(viewType));
	}

	public void setWidgetListener(WidgetListener widgetListener){
		// A null listener is refused with a NullPointerException rather than stored.
		if(widgetListener == null){
			throw new NullPointerException("widgetListener");
		}
		this.widgetListener = widgetListener;
	}

	public void setWidgets(List<WidgetDescription> widgets) {
		// Null or empty input leaves a fresh empty list. The adapter is not notified here.
		this.widgets = new ArrayList<>();
		if(widgets != null && !widgets.isEmpty()){
			this.widgets = widgets;
		}
	}

	private void deleteWidget(Context context, ViewHolder holder, WidgetDescription wd){
		new AlertDialog.Builder(context, R.style.main_alert_dialog)
				.setIcon(R.drawable.ic_error_red)
				.setTitle(context.getString(R.string.warning_removing_widget))
				.setMessage(context.getString(R.string.warning_removing_widget_verbose))
				.setPositiveButton(android.R.string.yes, (dialog, which) -> removeWidget(context, holder.getAdapterPosition(), wd))
				.setNegativeButton(android.R.string.no, null).show();
	}

	private void enableWidgetEditing(Context context, ViewHolder holder, WidgetDescription wd, boolean isEditable) {
		// Leaving edit mode disables the label, hides the controls and switches to the plain
		// border. Entering edit mode does the opposite and uses the selected border.
		if(!isEditable){
			holder.bundleLabel.setEnabled(false);
			holder.controlLayout.setVisibility(View.GONE);
			holder.mainLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.widget_border_enabled));
		} else{
			holder.bundleLabel.setEnabled(true);
			holder.controlLayout.setVisibility(View.VISIBLE);
			holder.mainLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.card_feature_border_selected));
		}
		((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		DragLinearLayout dll = holder.featuresLayout;
		// Row i is paired with feature i, which holds only while the view order matches the list
		// order kept by the sort and the swap listener.
		for (int i = 0; i < dll.getChildCount(); i++) {
			final View child = dll.getChildAt(i);
			child.setEnabled(isEditable);
			AppCompatEditText et = child.findViewById(R.id.widget_manager_bundle_row_edit_text);
			if(et != null){
				et.clearFocus();
				et.setEnabled(isEditable);
				et.setTag(wd.getFeatures().get(i));
				// The watcher reads its feature from the tag when the text changes, so it always
				// writes into whatever feature the field is tagged with at that moment.
				et.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable s) {
						((WidgetFeature)et.getTag()).setLabel(s.toString());
					}
				});
			}
			child.findViewById(R.id.widget_manager_bundle_row_button_remove).setVisibility(isEditable? View.VISIBLE:View.GONE);
		}
		// Storing the flag lets onBindViewHolder restore edit mode after the card is rebound.
		wd.setEditable(isEditable);
		WidgetPersistency.saveWidgetDescription(wd);
	}

	private void insertFeatureRows(Context context, DragLinearLayout dragLinearLayout, WidgetDescription wd, int i) {
		dragLinearLayout.removeAllViews();
		List<WidgetFeature> wf = wd.getFeatures();
		// Sorts the list in place by featureOrder, breaking ties by feature name. Example: orders
		// 2 and 5 give -3, so the first sorts earlier.
		Collections.sort(wf, (o1, o2) -> {
			int compValueFirst = o1.getFeatureOrder() - o2.getFeatureOrder();
			if(compValueFirst == 0){
				compValueFirst = o1.getFeature().compareTo(o2.getFeature());
			}
			return compValueFirst;
		});
		int featureIndex = 0;
		for (final WidgetFeature bundleRow : wf) {
			final View child = LayoutInflater.from(context).inflate(
					R.layout.widget_manager_bundle_row, dragLinearLayout, false);
			// The tag is the row's index in the sorted list; removeFeature reads it back as the
			// list index.
			child.setTag(featureIndex);
			AppCompatEditText et = child.findViewById(R.id.widget_manager_bundle_row_edit_text);
			if( et != null){
				et.setText(bundleRow.getLabel());
			}
			TextView tv = child.findViewById(R.id.widget_manager_bundle_row_text_view_title);
			tv.setText(bundleRow.getWidgetTitle());
			TextView tv2 = child.findViewById(R.id.widget_manager_bundle_row_text_view_feature);
			tv2.setText(bundleRow.getFeature());
			dragLinearLayout.addView(child);
			child.findViewById(R.id.widget_manager_bundle_row_button_remove)
					.setOnClickListener(v -> removeFeature(context, dragLinearLayout, child, i, wd));
			featureIndex++;
		}
		// Rows start disabled until edit mode enables them, and each row serves as its own drag
		// handle.
		for (int j = 0; j < dragLinearLayout.getChildCount(); j++) {
			final View child2 = dragLinearLayout.getChildAt(j);
			child2.setEnabled(false);
			dragLinearLayout.setViewDraggable(child2, child2);
		}
	}

	private void removeFeature(Context context, DragLinearLayout dragLinearLayout, View v, int i,
	                           WidgetDescription wd) {
		new AlertDialog.Builder(context, R.style.main_alert_dialog)
				.setIcon(R.drawable.ic_error_red)
				.setTitle(context.getString(R.string.warning_removing_widget_row))
				.setMessage(context.getString(R.string.warning_removing_widget_row_verbose))
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					int position;
					// The tag is normally an Integer from insertFeatureRows or the swap listener.
					// String tags are parsed, and any other tag stops the removal with a toast.
					if (v.getTag() instanceof Integer) {
						position = (int) (v.getTag());
					} else if (v.getTag() instanceof String){
						position = Integer.parseInt((String) v.getTag());
					} else {
						Toast.makeText(
								context, "Could not be get the index of the feature!",
								0
						).show();
						return;
					}
					try {
						wd.getFeatures().remove(position);
						dragLinearLayout.removeView(v);
						// Removing the last row removes the whole card, with its index looked up
						// afresh.
						if (dragLinearLayout.getChildCount() == 0) {
							removeWidget(context, widgets.indexOf(wd), wd);
						}
						dragLinearLayout.invalidate();
						// Only rows at or after the removed one shift. Example: removing row 1 of
						// 4 retags the rows that had tags 2 and 3 to 1 and 2.
						updateFeaturesIndex(dragLinearLayout, position);
					} catch (UnsupportedOperationException | IndexOutOfBoundsException ex) {
						Toast.makeText(
								context, "Could not be removed this feature!\n" + ex.getMessage(),
								0
						).show();
					}
				})
				.setNegativeButton(android.R.string.no, null).show();
	}

	private void removeWidget(Context context, int wdPosition, WidgetDescription wd) {
		// The listener runs before the list removal, so it can still reach the entry at
		// wdPosition. This method does not notify the adapter itself.
		widgetListener.onRemove(wdPosition);
		widgets.remove(wdPosition);
		setWidgetToDeletedState(context, wd);
		WidgetPersistency.removeWidgetDescription(wd);
	}

	private void saveWidget(Context context, ViewHolder holder, WidgetDescription wd){
		// Leaving edit mode already stores the description with the flag off. The features and the
		// description are then written again so the rows' labels and order persist.
		enableWidgetEditing(context, holder, wd, false);
		wd.setEditable(false);
		for (WidgetFeature feature : wd.getFeatures()) {
			WidgetPersistency.saveFeatureDescription(feature);
		}
		WidgetPersistency.saveWidgetDescription(wd);
		// The placed cards show the saved title and rows at once.
		BuildManager.getInstance().updateAppWidgets(context, wd.getUsername());
		// Rebinding the card re-sorts and redraws its rows from the saved data.
		notifyItemChanged(holder.getAdapterPosition());
		Toast.makeText(context, wd.getTitle() + " has been saved!", Toast.LENGTH_SHORT).show();
	}

	private void setWidgetToDeletedState(Context context, WidgetDescription wd) {
		// Builds a partial update that clears the feature container, hides it and shows the
		// deleted notice in ink75. The same update is sent to every placed app widget id the
		// description lists.
		RemoteViews rv = new RemoteViews(
				context.getPackageName(), BuildManager.LAYOUT_FEATURE_CONTAINER
		);
		rv.removeAllViews(R.id.card_layout_features);
		rv.setViewVisibility(R.id.card_layout_features, View.GONE);
		rv.setViewVisibility(R.id.card_layout_empty, View.VISIBLE);
		rv.setTextViewText(R.id.card_layout_empty, context.getString(R.string.warning_widget_deleted));
		rv.setTextColor(R.id.card_layout_empty
				, ContextCompat.getColor(context, R.color.ink75));
		for (WidgetID id : wd.getWidgetIds()) {
			AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(id.getWidgetId(), rv);
		}
	}

	private void updateFeaturesIndex(DragLinearLayout dragLinearLayout, int position) {
		// Counts forward from the given index to the last child, setting each tag to the child's
		// current index.
		for ( ; position < dragLinearLayout.getChildCount(); position ++) {
			View child = dragLinearLayout.getChildAt(position);
			child.setTag(position);
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		private final CardView holder;
		private final AppCompatEditText bundleLabel;
		private final DragLinearLayout featuresLayout;
		private final ImageView editIcon;
		private final ImageView bundleIcon;
		private final ButtonBarLayout controlLayout;
		private final Button deleteButton;
		private final Button saveButton;
		private final LinearLayout mainLayout;
		/**
		 * Kept on the holder so the next bind can detach it before adding its own.
		 */
		private TextWatcher titleWatcher;

		ViewHolder(final CardView cardView, WidgetDescription wd) {
			super(cardView);
			holder = cardView;
			mainLayout = holder.findViewById(R.id.widget_manager_bundle_main_layout);
			bundleLabel = holder.findViewById(R.id.widget_manager_bundle_layout_label_title);
			featuresLayout = holder.findViewById(R.id.widget_manager_bundle_layout_features);
			editIcon = holder.findViewById(R.id.widget_manager_bundle_layout_icon_edit);
			bundleIcon = holder.findViewById(R.id.widget_manager_bundle_layout_icon_bundle);
			controlLayout = holder.findViewById(R.id.widget_manager_bundle_layout_controls);
			deleteButton = controlLayout.findViewById(R.id.widget_manager_bundle_layout_controls_delete);
			saveButton = controlLayout.findViewById(R.id.widget_manager_bundle_layout_controls_save);
			Glide.with(mainLayout.getContext()).load(wd.getIconPath()).into(bundleIcon);
		}
	}

	public interface WidgetListener {
		/**
		 * Receives the adapter index of the removed card.
		 */
		void onRemove(int i);
	}
}
