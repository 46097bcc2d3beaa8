/*
 * Binds each stored widget description to a list row that shows its title and decoded icon, and
 * wires the row's delete and edit buttons to listeners the owning screen supplies. The clicked
 * button passes its row position to the shared listener through the view's tag. The list is handed
 * to ArrayAdapter and also kept here, so the owner's removals show after notifyDataSetChanged.
 */
package com.pelvalin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.widget.storage.WidgetDescription;

import java.util.ArrayList;

/**
 * The adapter to show a custom widget (read from the local storage) and with delete and edit functionalities.
 */
class WidgetTitleAdapter extends ArrayAdapter<WidgetDescription>
{
	/** The object list */
	private final ArrayList<WidgetDescription> widgetDescriptions;

	/**
	 * Must be set before any row's delete button is clicked, since getView calls it without a null
	 * check.
	 */
	private View.OnClickListener deleteButtonListener;

	private View.OnClickListener editButtonListener;

	WidgetTitleAdapter(Context context, int resource, ArrayList<WidgetDescription> objects)
	{
		super(context, resource, objects);
		widgetDescriptions = objects;
	}

	public void destroy()
	{
		deleteButtonListener = null;
		editButtonListener = null;
	}

	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull ViewGroup parent)
	{
		View v = convertView;

		// Recycled row views are reused, and a new one is inflated only when none is supplied.
		if (v == null)
		{
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.card_selection_item, parent, false);
		}

		String title = widgetDescriptions.get(position).getTitle();
		((TextView) v.findViewById(R.id.card_selection_item_title_view)).setText(title);

		byte image[] = widgetDescriptions.get(position).getIconByteArray();
		Bitmap bitmap = null;
		// A missing or empty icon leaves bitmap null, which also clears an icon left behind by a
		// recycled row.
		if ((image != null) && (image.length != 0))
		{
			bitmap = BitmapFactory
					.decodeByteArray(image, 0, image.length);
		}
		((ImageView) v.findViewById(R.id.card_selection_item_icon))
				.setImageBitmap(bitmap);

		v.findViewById(R.id.feature_label_delete_button).setOnClickListener(view -> {
			// Each rebind replaces the listener with one that captures that row's position, so the
			// tag stays right for recycled views.
			view.setTag(position);
			deleteButtonListener.onClick(view);
		});

		v.findViewById(R.id.feature_label_edit_button).setOnClickListener(view -> {
			view.setTag(position);
			editButtonListener.onClick(view);
		});

		return v;
	}

	public void setDeleteButtonListener(View.OnClickListener l)
	{
		deleteButtonListener = l;
	}

	public void setEditButtonListener(View.OnClickListener l)
	{
		editButtonListener = l;
	}
}
