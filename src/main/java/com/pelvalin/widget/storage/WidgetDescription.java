/*
 * Holds a widget description saved through ObjectBox, keeping its icon both as a path and as PNG
 * bytes. Its two ToMany lists of WidgetFeature and WidgetID objects are edited in memory and
 * written when the description is put, after which WidgetDescriptionCursor sets __boxStore.
 * Instances order by creation time.
 */
package com.pelvalin.widget.storage;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.relation.ToMany;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Random;

/**
 * Stored description of a widget, with its features, widget ids and icon.
 */
@Entity
public class WidgetDescription implements Comparable<WidgetDescription> {

	@Id
	public long id;

	/**
	 * Both lists are bound to this object and to the relations declared in WidgetDescription_.
	 */
	private ToMany<WidgetID> widgetIds = new ToMany<>(this, WidgetDescription_.widgetIds);
	private ToMany<WidgetFeature> features = new ToMany<>(this, WidgetDescription_.features);

	private String username;
	private int descriptionID;
	private long creationTime;
	private long uniqueID;

	private String iconPath;
	private String title;

	private boolean editable = false;
	private byte[] iconByteArray;

	transient BoxStore __boxStore;

	public WidgetDescription(){
	}

	public WidgetDescription(int descriptionID, String username, String title, String iconPath){
		this.descriptionID = descriptionID;
		this.username = username;
		this.title = title;
		creationTime = System.currentTimeMillis();
		Random r = new Random();
		// The sum wraps on overflow, so uniqueID can be any long, including a negative one.
		uniqueID = creationTime + r.nextLong();
		this.iconPath = iconPath;
	}

	public void addFeatures(List<WidgetFeature> features){
		// Entries are written to the store when this description is put, through the cursor.
		this.features.addAll(features);
	}

	@Override
	public int compareTo(@NonNull WidgetDescription o) {
		// Equal creation times, down to the millisecond, compare as 0.
		return Long.compare(creationTime, o.getCreationTime());
	}

	public long getCreationTime() {
		return this.creationTime;
	}

	public int getDescriptionID() {
		return this.descriptionID;
	}

	public ToMany<WidgetFeature> getFeatures() {
		return this.features;
	}

	public byte[] getIconByteArray() {
		return this.iconByteArray;
	}

	public String getIconPath(){
		return this.iconPath;
	}

	public String getTitle() {
		return this.title;
	}

	public long getUniqueID() {
		return this.uniqueID;
	}

	public String getUsername() {
		return this.username;
	}

	public ToMany<WidgetID> getWidgetIds() {
		return this.widgetIds;
	}

	public boolean isEditable() {
		return this.editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setEditable(){
		editable = true;
	}

	public void setIcon(Bitmap iconBitMap){
		// A null bitmap keeps any earlier icon bytes.
		if (iconBitMap == null){
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 90 is ignored.
		iconBitMap.compress(Bitmap.CompressFormat.PNG, 90, bos);
		iconByteArray = bos.toByteArray();
	}

	public void setTitle(String name) {
		this.title = name;
	}
}
