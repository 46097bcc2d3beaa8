/*
 * Holds one widget feature stored through ObjectBox, plus a to-many list of Attributes key/value
 * pairs. Constructors check their arguments and throw IllegalArgumentException without a message
 * on bad input. The five-argument form sets layout defaults and marks the feature as failed; the
 * jid, video and audio forms call it first and then add their own checks and fields.
 * useTemporaryValue and the transient store reference are not saved.
 */
package com.pelvalin.widget.storage;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Transient;
import io.objectbox.relation.ToMany;

import java.util.Map;

/**
 * A single feature of a widget, with its layout, state and attributes.
 */
@Entity
public class WidgetFeature {

	@Id
	public long id;

	/**
	 * Bound to the "attributes" relation in WidgetFeature_, which is relation id 3 in MyObjectBox.
	 */
	public ToMany<Attributes> attributes = new ToMany<>(this, WidgetFeature_.attributes);;

	private String alertMessage;
	private boolean alertShowing;
	@Nullable
	private String audioJid;
	private String feature;
	private int featureOrder;
	private boolean isFailed;
	@Nullable
	private String jid;
	private String label;
	private String lastUpdateTime;
	private int layoutIndex;
	private String layoutType;
	private String namespace;
	private int order;
	@Nullable
	private String state;
	@Nullable
	private String videoJid;
	private String widgetTitle;
	private String temporaryValue;

	@Transient
	private boolean useTemporaryValue;
	@Transient
	public static final String VALUE_DEFAULT_STATE = "N/A";
	@Transient
	public static final String VALUE_DEFAULT_TIMESTAMP = "";

	transient BoxStore __boxStore;

	public WidgetFeature(){
	}

	public WidgetFeature (int order, String label, String feature, String namespace,
						  String widgetTitle)
			throws IllegalArgumentException{
		// TextUtils.isEmpty is true for null and for "", so label, feature and namespace must each
		// be non-null and non-empty, and order must be zero or more; widgetTitle is not checked.
		if (order < 0 || TextUtils.isEmpty(label)
				|| TextUtils.isEmpty(feature) || TextUtils.isEmpty(namespace
		) ){
			throw new IllegalArgumentException();
		}
		this.order = order;
		this.label = label;
		this.feature = feature;
		this.namespace = namespace;
		this.layoutIndex = 0;
		this.layoutType = "";
		this.alertShowing = false;
		// New features start as failed until setFailed(false) is called.
		this.isFailed = true;
		this.widgetTitle = widgetTitle;
	}

	public WidgetFeature(int order, String label, String feature, String namespace,
						 String widgetTitle, @Nullable String videoJid,
						 @Nullable String audioJid) throws IllegalArgumentException{
		this(order, label, feature, namespace, widgetTitle);
		// Either jid may be missing, but not both: for example videoJid "" with audioJid null
		// throws.
		if (TextUtils.isEmpty(videoJid) && TextUtils.isEmpty(audioJid)){
			throw new IllegalArgumentException();
		}
		this.videoJid = videoJid;
		this.audioJid = audioJid;

	}

	public WidgetFeature(int order, String label, @Nullable String jid, String feature,
						 String namespace, int featureOrder, String widgetTitle)
			throws IllegalArgumentException {
		// The base checks run first, so an invalid order or label throws before jid is examined.
		this(order, label, feature, namespace, widgetTitle);
		if (TextUtils.isEmpty(jid)) {
			throw new IllegalArgumentException();
		}
		this.jid = jid;
		// state starts as VALUE_DEFAULT_STATE and the timestamp and temporary value start empty;
		// the base-only and video/audio constructors leave state and lastUpdateTime null.
		this.state = VALUE_DEFAULT_STATE;
		this.lastUpdateTime = VALUE_DEFAULT_TIMESTAMP;
		this.temporaryValue = "";
		this.useTemporaryValue = false;
		this.featureOrder = featureOrder;
	}

	public WidgetFeature(int order, String label, @Nullable String jid, String feature,
						 String namespace, String widgetTitle)
			throws IllegalArgumentException {
		this(order, label, feature, namespace, widgetTitle);
		if (TextUtils.isEmpty(jid)) {
			throw new IllegalArgumentException();
		}
		this.jid = jid;
		this.state = VALUE_DEFAULT_STATE;
		this.lastUpdateTime = VALUE_DEFAULT_TIMESTAMP;
		this.temporaryValue = "";
		this.useTemporaryValue = false;
		// Same as the constructor above, except featureOrder is fixed at 1.
		this.featureOrder = 1;

	}

	public String getAlertMessage() {
		return this.alertMessage;
	}

	public boolean getAlertShowing() {
		return this.alertShowing;
	}

	public ToMany<Attributes> getAttributes() {
		return this.attributes;
	}

	@Nullable
	public String getAudioJid() {
		return this.audioJid;
	}

	public String getFeature() {
		return this.feature;
	}

	public int getFeatureOrder() {
		return this.featureOrder;
	}

	public boolean getIsFailed() {
		return this.isFailed;
	}

	@Nullable
	public String getJid() {
		return this.jid;
	}

	public String getLabel() {
		return this.label;
	}

	public String getLastUpdateTime() {
		return this.lastUpdateTime;
	}

	public int getLayoutIndex() {
		return this.layoutIndex;
	}

	public String getLayoutType() {
		return this.layoutType;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public int getOrder() {
		return this.order;
	}

	@Nullable
	public String getState() {
		return this.state;
	}

	public String getTemporaryValue() {
		return this.temporaryValue;
	}

	@Nullable
	public String getVideoJid() {
		return this.videoJid;
	}

	public String getWidgetTitle() {
		return this.widgetTitle;
	}

	public boolean isUseTemporaryValue() {
		return this.useTemporaryValue;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	public void setAlertShowing(boolean alertShowing) {
		this.alertShowing = alertShowing;
	}

	public void setAttributes(ToMany<Attributes> attributes) {
		// Appends to the current list without clearing it, unlike the Map overload.
		this.attributes.addAll(attributes);
	}

	public void setAttributes(Map<String, String> newAttributes) {
		// Replaces the whole list; each Attributes gets the map key's String.hashCode() widened to
		// long as its id, for example "ab" gives 97*31+98 = 3105. Only that hash and the value are
		// kept, not the key text.
		attributes.clear();
		for (Map.Entry<String, String> entry : newAttributes.entrySet()){
			attributes.add(new Attributes(entry.getKey().hashCode(), entry.getValue()));
		}
	}

	public void setFailed(boolean failed) {
		this.isFailed = failed;
	}

	public void setFeatureOrder(int featureOrder) {
		this.featureOrder = featureOrder;
	}

	public void setLabel(String newLabel) {
		this.label = newLabel;
	}

	public void setLayoutIndex(int layoutIndex) {
		this.layoutIndex = layoutIndex;
	}

	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setState(@Nullable String state) {
		this.state = state;
	}

	public void setTemporaryValue(String temporaryValue) {
		this.temporaryValue = temporaryValue;
	}

	public void setUpdateTime(String updateTime) {
		// Writes the field that getLastUpdateTime returns.
		this.lastUpdateTime = updateTime;
	}

	public void setUseTemporaryValue(boolean useTemporaryValue) {
		this.useTemporaryValue = useTemporaryValue;
	}
}
