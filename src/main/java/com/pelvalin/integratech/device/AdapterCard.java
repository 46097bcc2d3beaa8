/*
 * Binds a list of BundleData to RecyclerView cards, each card holding one child view per supported
 * feature of its bundle. setBundles or setBundle fills the list and a map keyed by the String hash
 * of each bundle's view-type string. getItemViewType returns that same hash, so onCreateViewHolder
 * can look the type up and build one GenericType per underscore-separated token. onBindViewHolder
 * then walks the bundle's supported features in member order and gives each one to the view at the
 * matching index, attaching collapse, selection and error handlers. Events are forwarded to the
 * listeners given to the constructor.
 */
package com.pelvalin.integratech.device;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.BundleData;
import com.pelvalin.integratech.view.bundleview.BistableType;
import com.pelvalin.integratech.view.bundleview.ButtonType;
import com.pelvalin.integratech.view.bundleview.CameraType;
import com.pelvalin.integratech.view.bundleview.ColorType;
import com.pelvalin.integratech.view.bundleview.DialogType;
import com.pelvalin.integratech.view.bundleview.GenericType;
import com.pelvalin.integratech.view.bundleview.MicrophoneType;
import com.pelvalin.integratech.view.bundleview.SeekBarType;
import com.pelvalin.integratech.view.bundleview.SetterType;
import com.pelvalin.integratech.view.bundleview.SimpleType;
import com.pelvalin.integratech.view.bundleview.ViewType;
import com.pelvalin.logger.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents the inflater and listener for the cards adapter.
 * The elements one can find in the card adapter are:
 * <ul>
 *     <li>{@link AdapterCard.ViewHolder} : The holder of the card</li>
 *     <li>{@link AdapterCard.ViewHolder#bundleLabel} : The bundle label TextView</li>
 *     <li>{@link AdapterCard.ViewHolder#collapseImage} : The collapse ImageView</li>
 *     <li>{@link AdapterCard.ViewHolder#views} : The list of features views</li>
 * </ul>
 * <p>
 * The {@link AdapterCard#deviceFeatureListener} is handed to the feature views created by this adapter.
 * </p>
 *
 * @see AdapterBuilder.DeviceFeatureListener
 */
public class AdapterCard extends RecyclerView.Adapter<AdapterCard.ViewHolder> {
    private static final String TAG = AdapterCard.class.getCanonicalName();
    /**
     * Bundles in display order; the positions passed to onBindViewHolder and getItemId index this
     * list. The setters replace it with a new list rather than editing it.
     */
    private ArrayList<BundleData> bundles = new ArrayList<>();
    /**
     * Keyed by the String hashCode of a bundle view type, the same int getItemViewType returns, so
     * onCreateViewHolder can turn a view type back into feature tokens. Null until setBundle or
     * setBundles has run.
     */
    @Nullable
    private TreeMap<Integer, TypeData> bundlesHash;

    /**
     * Both feature listeners are handed to the feature views built in onCreateViewHolder; the
     * full-screen video listener reaches only camera views.
     */
    private final AdapterBuilder.FullScreenVideoListener fullScreenVideoListener;
    private final AdapterBuilder.DeviceFeatureListener deviceFeatureListener;
    /**
     * May be null; long presses are then not consumed.
     */
    private final SelectionListener selectionListener;
    private final BundleStateListener bundleStateListener;

    /**
     * Set only through setDialog. In dialog mode binds leave the bundle's adapter position
     * untouched, and camera views get their bundle and start state on every bind.
     */
    private boolean isDialog;

    /**
     * When false, cards bind expanded whatever the bundle's minimized flag says.
     */
    private boolean shouldMinimized = true;

    /**
     * Loaded once in the constructor; the bind code compares them with equals so that a background
     * or arrow already in place is not set again.
     */
    private Drawable borderSelected,
            borderNotSelected,
            icArrowUpBlack,
            icArrowDownBlack;

    public AdapterCard(@NonNull Context context,
                       AdapterBuilder.DeviceFeatureListener deviceFeatureListener,
                       AdapterBuilder.FullScreenVideoListener fullScreenVideoListener,
                       @Nullable SelectionListener selectionListener,
                       BundleStateListener bundleStateListener) {
        this.deviceFeatureListener = deviceFeatureListener;
        this.fullScreenVideoListener = fullScreenVideoListener;
        this.selectionListener = selectionListener;

        // Stable ids let RecyclerView match items through getItemId, so each bundle id in the list
        // has to be unique.
        this.setHasStableIds(true);
        this.bundleStateListener = bundleStateListener;
        this.borderSelected = ContextCompat.getDrawable(context, R.drawable.card_feature_border_selected);
        this.borderNotSelected = ContextCompat.getDrawable(context, R.drawable.card_feature_not_selected);
        this.icArrowUpBlack = ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_up_gray);
        this.icArrowDownBlack = ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down_gray);
    }

    /**
     * Getter method for the active {@link BundleData} items of the adapter.
     * @return The concurrent copy of the current active Bundle List.
     */
    @NonNull
    public CopyOnWriteArrayList<BundleData> getBundles() {
        // Returns a new list on each call, so callers can iterate or change it without touching
        // the adapter's list; the BundleData items themselves are shared.
        if (null == bundles || bundles.isEmpty()) {
            return new CopyOnWriteArrayList<>();
        } else {
            return new CopyOnWriteArrayList<>(bundles);
        }
    }


    @Override
    public int getItemCount() {
        if (bundles == null) {
            return 0;
        } else {
            return bundles.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // With an empty list there is no item to read, so RecyclerView.NO_ID is returned instead
        // of indexing.
        if (bundles.isEmpty()) {
            return RecyclerView.NO_ID;
        }
        return bundles.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Bundles with equal type strings get the same view type and can reuse each other's
        // holders, since their feature rows are built from the same tokens. An empty type uses
        // ViewType.EMPTY's hash instead of a string hash.
        final String mBundleType = bundles.get(position).getViewType();
        if (TextUtils.isEmpty(mBundleType)) {
            return ViewType.EMPTY.hashCode();
        }
        return mBundleType.hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Guards against a position past the end of the list, e.g. after the list was replaced;
        // the holder keeps its old content.
        if (position >= bundles.size()) {
            Log.w(TAG, "[onBindViewHolder] position exceeded bundles list size");
            return;
        }
        final BundleData bundleData = bundles.get(position);
        Log.d(TAG, "[onBindViewHolder] bundle name: " + bundleData.getName());
        // Collapsed only when the bundle is minimized and shouldMinimized is true; a minimized
        // bundle with shouldMinimized false binds expanded with the down arrow.
        collapseImageUp(holder, bundleData.isMinimized() && shouldMinimized);
        // A dialog's holder is in no list: the shared bundle keeps its position in the lists.
        if (!isDialog) {
            bundleData.setAdapterPosition(holder.getAdapterPosition());
        }
        // Check if the bundle label changed first before updating the view
        if (!holder.bundleLabel.getText().equals(bundleData.getName())) {
            holder.bundleLabel.setText(bundleData.getName());
        }
            // Listeners are attached on every bind, so they keep the bundleData of the current
            // bind.
            holder.collapseImage.setOnClickListener(view -> {
                // Visibility is read before toggling: visible content is collapsed (hidden, up
                // arrow) and hidden content expanded. The listener then receives the visibility
                // after the toggle, so true means the card is now expanded.
                final boolean collapseVision = holder.cardContent.getVisibility() == View.VISIBLE;
                collapseImageUp(holder, collapseVision);
                bundleData.setMinimized(!bundleData.isMinimized());
                if (bundleStateListener != null) {
                    bundleStateListener.onCollapse(holder.mainContainer.getContext(), bundles, holder.cardContent.getVisibility() == View.VISIBLE, holder.getAdapterPosition());
                }
            });
            // Returning true consumes the long press only when a selection listener exists;
            // otherwise the default handling runs.
            holder.titleContainer.setOnLongClickListener(view -> {
                if (selectionListener != null) {
                    selectionListener.onSelect(view.getContext(), bundleData);
                    return true;
                }
                return false;
            });
        // The tag holds the boxed byte set in the ViewHolder constructor. The icon loads while
        // the tag reads IMAGE_NOT_DISPLAYED or when the icon path differs from the one last
        // loaded. A successful load sets IMAGE_DISPLAYED, so later binds with the same icon path
        // keep the icon already shown.
        final Object iconPath = bundleData.getIconPaths().getCardViewPath();
        if ((byte) IMAGE_NOT_DISPLAYED == (byte)holder.cardBundleIcon.getTag(IMAGE_OPTIONS)
                || !(iconPath == null ? holder.iconPath == null : iconPath.equals(holder.iconPath))) {
            holder.iconPath = iconPath;
            // Loads from the bundle's card-view path into a DrawableSimpleTarget, which shows the
            // icon and marks the tag on success and hides the icon on failure.
            Glide.with(holder.mainContainer.getContext())
                    .asDrawable()
                    .load(bundleData.getIconPaths().getCardViewPath())
                    .into(new DrawableSimpleTarget(holder.cardBundleIcon));
        } else {
            Log.w(TAG, "[onBindViewHolder] Image already displayed. Skip loading...");
        }

        // A holder created without a TypeData, or whose first feature row failed to inflate, has
        // no feature views, so only the title, collapse arrow and icon are bound.
        if (holder.views.isEmpty()) {
            return;
        }

        // Views are matched to features by position: the nth supported feature in member order
        // binds to the nth view, which relies on the type string listing features in that same
        // order. The index moves only when a view exists; three supported features and two views
        // bind the first two and log an error for the third.
        short featureIdx = 0;
        for (BundleData.DeviceData deviceData: bundleData.getMembersData().values()) {
            for (BundleData.DeviceData.FeatureData data : deviceData.getFeaturesData()) {
                // Only supported features have a view
                if (BundleData.isFeatureSupported(data.getName())) {
                    final GenericType view = featureIdx < holder.views.size() ? holder.views.get(featureIdx++) : null;
                    if (null == view) {
                        Log.e(TAG, "[onBindViewHolder] The generic view is null");
                        Log.e(TAG, "[onBindViewHolder] List:  " + holder.views);
                        Log.e(TAG, "[onBindViewHolder] Key:  " + data.getNamespace() + data.getName());
                    } else {
                        view.setDeviceFeature(data);
                        view.updateLabel(data.getLabel());
                        view.updateTimestamp(data.getTimestampShort());
                        view.updateViewDataValue();
                        view.updateViewConnectionState(holder.mainContainer.getContext(), data.getState());

                        final Drawable dynamicFeatureCardDrawable;
                        // The border shows whether the feature is marked for export.
                        if (data.isSelectedForExport()) {
                            dynamicFeatureCardDrawable = borderSelected;
                        } else {
                            dynamicFeatureCardDrawable = borderNotSelected;
                        }
                        final View mainContainer = view.getMainContainer();
                        if (mainContainer != null && !dynamicFeatureCardDrawable.equals(mainContainer.getBackground())) {
                            mainContainer.setBackground(dynamicFeatureCardDrawable);
                        }

                        // The border is switched to the opposite of the export flag as read before
                        // onSelect is called, then the feature, bundle name and card position are
                        // passed on.
                        view.setOnLongClickListener(v -> {
                            if (selectionListener != null) {
                                v.setBackground(data.isSelectedForExport() ? borderNotSelected : borderSelected);
                                selectionListener.onSelect(v.getContext(), data, bundleData.getName(), /* bundle_position
                                                                                               = */ holder.getAdapterPosition());
                                return true;
                            }
                            return false;
                        });
                        /*
                         * Display error message
                         */
                        if (null != view.getFeatureErrorIcon()) {
                            // Attached on every bind, so the handler uses the feature of the
                            // current bind.
                            final View.OnClickListener errorClick = v -> {
                                // Each click refreshes the message from the feature's error
                                // builder and shows the feature's own error container if it is
                                // hidden.
                                final View errorGlobalContainer = view.getParentErrorContainer();
                                final View featureErrorContainer = view.getFeatureErrorContainer();
                                view.setErrorMessage(data.getErrorBuilder());

                                if (View.VISIBLE != (featureErrorContainer != null ? featureErrorContainer.getVisibility() : View.VISIBLE)) {
                                    featureErrorContainer.setVisibility(View.VISIBLE);
                                }

                                // The bundle-level error panel opens only for a disconnected
                                // feature whose panel is hidden; opening it sets showErrorLayout
                                // and wires the close button, which hides the panel and clears the
                                // flag. Otherwise, including a click while the panel is open, the
                                // panel hides and the flag clears, so repeated clicks on a
                                // disconnected feature toggle it.
                                if (!data.isConnected() && errorGlobalContainer.getVisibility() != View.VISIBLE) {
                                    if (errorGlobalContainer.getVisibility() != View.VISIBLE) {
                                        errorGlobalContainer.setVisibility(View.VISIBLE);
                                    }
                                    data.setShowErrorLayout(true);
                                    if (data.isShowErrorLayout() && errorGlobalContainer.getVisibility() != View.VISIBLE) {
                                        errorGlobalContainer.setVisibility(View.VISIBLE);
                                    }

                                    final View errorGlobalCloseButton = errorGlobalContainer.findViewById(R.id.card_item_parent_error_close);
                                    errorGlobalCloseButton.setOnClickListener(v1 -> {
                                        data.setShowErrorLayout(false);
                                        if (errorGlobalContainer.getVisibility() != View.GONE) {
                                            errorGlobalContainer.setVisibility(View.GONE);
                                        }
                                    });
                                    // The close button follows the feature's error set: an empty
                                    // set gives GONE, any entry gives VISIBLE.
                                    int expectedErrorButtonFinalVisibility = View.VISIBLE;
                                    if (data.getErrorSet().isEmpty()) {
                                        expectedErrorButtonFinalVisibility = View.GONE;
                                    }
                                    if (errorGlobalCloseButton.getVisibility() != expectedErrorButtonFinalVisibility) {
                                        errorGlobalCloseButton.setVisibility(expectedErrorButtonFinalVisibility);
                                    }
                                } else {
                                    if (errorGlobalContainer.getVisibility() != View.GONE) {
                                        errorGlobalContainer.setVisibility(View.GONE);
                                    }
                                    data.setShowErrorLayout(false);
                                }
                            };
                            view.getFeatureErrorIcon().setOnClickListener(errorClick);
                        }

                        // Each bound view is enabled again, whatever state an earlier bind or
                        // handler left it in.
                        view.setEnabled(true);

                        // Only in dialog mode is the camera view given the feature's owning bundle
                        // and its start state on bind.
                        if (view instanceof CameraType && isDialog) {
                            ((CameraType) view).setBundleData(data.getDevice().getBundle());
                            ((CameraType) view).setStartState(view.getContext());
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys for View.setTag(int, Object) must be resource ids, so a string resource id serves as
     * the key for the icon state byte.
     */
    static final int IMAGE_OPTIONS = R.string.tag_bundle_icon_options;
    /**
     * Stored boxed as a Byte by setTag; the bind code casts the tag back to byte to compare it.
     */
    final static byte IMAGE_DISPLAYED = 1;
    final static byte IMAGE_NOT_DISPLAYED = -1;

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ArrayList<GenericType> featureView = new ArrayList<>();
        final Context context = viewGroup.getContext();
        CardView mainContainer = (CardView) LayoutInflater.from(context).inflate(R.layout.card_bundle, viewGroup, false);
        ViewHolder bundle = null;
        // The int RecyclerView passes is the view type, i.e. a hash key stored by the setters;
        // with no entry the card gets no feature views. bundlesHash must therefore be set before
        // RecyclerView asks for holders.
        TypeData typeData = bundlesHash.get(i);
        if (null == typeData) {
            return new ViewHolder(mainContainer, featureView);
        }
        // One token per feature row, e.g. a type of three tokens yields three rows in token order.
        String[] featureTypeArray = typeData.getViewType().split("_");
        LinearLayout featureContainer = mainContainer.findViewById(R.id.card_bundle_features);

        for (String featureType : featureTypeArray) {
            // With attachToParent false, viewGroup only supplies layout params; the row is added
            // to featureContainer once its feature view exists.
            final ViewGroup mCardItemParent = (ViewGroup) LayoutInflater.from(context)
                    .inflate(R.layout.card_bundle_item_parent, viewGroup, /* attachToParent
                                                        = */false);
            ViewStub stub = mCardItemParent.findViewById(R.id.card_item_parent_include);

            final ViewType typeFeature = ViewType.getViewType(featureType);
            View cardParent = mCardItemParent.findViewById(R.id.card_item_parent_layout);
            View errorParent = mCardItemParent.findViewById(R.id.card_item_parent_error_layout);

            // An unrecognized token ends the loop, so it and every later token get no row; rows
            // already built are kept.
            if (null == typeFeature) {
                break;
            }

            switch (typeFeature) {
                case BUTTON:
                    stub.setLayoutResource(R.layout.card_bundle_item_button);
                    View mButton = null;
                    // On an inflation failure the holder is returned with the views built so far,
                    // and the failing row is not added to the card; the other cases below follow
                    // the same rule.
                    try {
                        mButton = stub.inflate();
                    } catch (Exception ex) {
                        Log.e(TAG, "[createItemButton] Inflation exception: " + ex);
                        return new ViewHolder(mainContainer, featureView);
                    }
                    featureView.add(new ButtonType(context, cardParent, errorParent, mButton, deviceFeatureListener));
                    break;
                case SEEKBAR:
                    stub.setLayoutResource(R.layout.card_bundle_item_seekbar);
                    View mSeekBar = null;
                    try {
                        mSeekBar = stub.inflate();
                    } catch (Exception ex) {
                        Log.e(TAG, "[createItemSeekBar] Inflation exception: " + ex);
                        return new ViewHolder(mainContainer, featureView);
                    }

                    featureView.add(new SeekBarType(context, cardParent, errorParent, deviceFeatureListener, mSeekBar));
                    break;
                case SETTER:
                    stub.setLayoutResource(R.layout.card_bundle_item_setter);
                    View mSetter = null;
                    try {
                        mSetter = stub.inflate();
                    } catch (Exception ex) {
                        Log.e(TAG, "[createItemNumberPicker] Inflation exception: " + ex);
                        return new ViewHolder(mainContainer, featureView);
                    }
                    SetterType mSetterType = new SetterType(context, cardParent, errorParent, mSetter, deviceFeatureListener);
                    featureView.add(mSetterType);
                    break;
                case BISTABLE:
                    stub.setLayoutResource(R.layout.card_bundle_item_bistable);
                    View mBistable = null;
                    try {
                        mBistable = stub.inflate();
                    } catch (Exception ex) {
                        Log.e(TAG, "[createItemNumberPicker] Inflation exception: " + ex);
                        return new ViewHolder(mainContainer, featureView);
                    }
                    BistableType mRealBistable = new BistableType(context, cardParent, errorParent, mBistable, deviceFeatureListener);
                    featureView.add(mRealBistable);
                    break;
                // Dialog features reuse the button layout and differ only in the GenericType that
                // drives it.
                case DIALOG:
                    stub.setLayoutResource(R.layout.card_bundle_item_button);
                    View mButtonDialog = null;
                    try {
                        mButtonDialog = stub.inflate();
                    } catch (Exception ex) {
                        Log.e(TAG, "[createItemDialog] Inflation exception: " + ex);
                        return new ViewHolder(mainContainer, featureView);
                    }
                    featureView.add(new DialogType(context, cardParent, errorParent, deviceFeatureListener, mButtonDialog));
                    break;
                // Camera rows use no stub layout; the whole parent row is handed over, together
                // with isDialog as it stands when the holder is created.
                case CAMERA:
                    featureView.add(new CameraType(context, errorParent, deviceFeatureListener, fullScreenVideoListener, mCardItemParent, isDialog));
                    break;
                case COLOR:
                    stub.setLayoutResource(R.layout.card_bundle_item_color);
                    View mColorComponent = null;
                    try {
                        mColorComponent = stub.inflate();
                    } catch (Exception ex) {
                        Log.e(TAG, "[createItemColor] Inflation exception: " + ex);
                        return new ViewHolder(mainContainer, featureView);
                    }
                    featureView.add(new ColorType(context, cardParent, errorParent, deviceFeatureListener, mColorComponent));
                    break;
                case MICROPHONE:
                    stub.setLayoutResource(R.layout.card_bundle_item_microphone);
                    View mMicrophoneComponent = null;
                    try {
                        mMicrophoneComponent = stub.inflate();
                    } catch (Exception ex) {
                        Log.e(TAG, "[createItemMicrophone] Inflation exception: " + ex);
                        return new ViewHolder(mainContainer, featureView);
                    }
                    featureView.add(new MicrophoneType(context, cardParent, errorParent, deviceFeatureListener, mMicrophoneComponent));
                    break;
                // Any other known type falls back to a plain text row, the only row built without
                // the feature listener.
                default:
                    stub.setLayoutResource(R.layout.card_bundle_item_simple);
                    View mTextView = null;
                    try {
                        mTextView = stub.inflate();
                    } catch (Exception ex) {
                        Log.e(TAG, "[createItemSimple] Inflation exception: " + ex);
                        return new ViewHolder(mainContainer, featureView);
                    }
                    featureView.add(new SimpleType(context, cardParent, errorParent, mTextView));
                    break;
            }
            featureContainer.addView(mCardItemParent);
        }
        bundle = new ViewHolder(mainContainer, featureView);

        return bundle;
    }

    /**
     * An utility method use to setup all the basic element in the adapter (feature count and feature type).
     * @param bundle The BundleData to initialize.
     * @see #setBundles(ArrayList)
     */
    public void setBundle(BundleData bundle) {

        if (bundle == null) {
            Log.e(TAG, "setBundle: bundle list is null");
            return;
        }
        // Single-bundle mode: the list and type map are replaced with just this bundle, so the
        // adapter shows one card.
        bundles = new ArrayList<>();
        bundlesHash = new TreeMap<>();

        bundles.add(bundle);

        // An empty type string is rebuilt by clearing it and adding the view type of each
        // supported feature in member order, the same order onBindViewHolder follows.
        if (TextUtils.isEmpty(bundle.getViewType())) {
            /*
             * Add the view type hashcode of the bundle to store count unique feature type.
             */
            for (BundleData _bundle : bundles) {
                _bundle.clearBundleViewType();

                for (BundleData.DeviceData deviceData : _bundle.getMembersData().values()) {
                    for (BundleData.DeviceData.FeatureData data : deviceData.getFeaturesData()) {
                        if (BundleData.isFeatureSupported(data.getName())) {
                            _bundle.addNewType(data.getViewType());
                        }
                    }
                }
            }
        }

        String bundleType = bundle.getViewType();
        // No change notification is sent here or in setBundles; the caller must refresh the
        // RecyclerView.
        bundlesHash.put(bundleType.hashCode(), new TypeData(bundleType, bundle));
    }

    public void setBundles(ArrayList<BundleData> bundles) {
        // Passes no callback, so success or failure is not reported.
        this.setBundles(bundles, null);
    }

    /**
     * This is an utility method used to setup all the basic element in the adapter (feature count,
     * feature type, bundle title...).
     * @param bundles The bundle list recovered from the database.
     * @param callback The optional callback notified whether the list was set.
     * @see BundleData
     * @see #onBindViewHolder(ViewHolder, int)
     * @see #deviceFeatureListener
     */
    public void setBundles(Collection<BundleData> bundles, AdapterCallback callback) {
        // The map is cleared first, so types from the previous list never outlive it.
        bundlesHash = new TreeMap<>();
        /*
         * Add the view type hashcode of the bundle to store count unique feature type.
         */
        if (null != bundles && !bundles.isEmpty()) {
            // Copied, so later changes to the caller's collection do not shift the adapter's
            // positions.
            this.bundles = new ArrayList<>(bundles);

            for (BundleData bundle : bundles) {
                // Types are derived only for bundles with an empty type string; an existing type
                // is kept as it is and must list features in the order onBindViewHolder walks
                // them.
                if (TextUtils.isEmpty(bundle.getViewType())) {
                    for (BundleData.DeviceData deviceData : bundle.getMembersData().values()) {
                        for (BundleData.DeviceData.FeatureData data : deviceData.getFeaturesData()) {
                            if (BundleData.isFeatureSupported(data.getName())) {
                                bundle.addNewType(data.getViewType());
                            }
                        }
                    }
                }
                String bundleType = bundle.getViewType();

                // A bundle whose type stays empty gets no map entry, so its card is created
                // without feature views. Bundles with equal type strings share one key, and the
                // later TypeData replaces the earlier one.
                if (!TextUtils.isEmpty(bundleType)) {
                    bundlesHash.put(bundleType.hashCode(), new TypeData(bundleType, bundle));
                }
            }

            // Reports true for any non-empty input, even if some bundles produced no type.
            if (callback != null) {
                callback.onFinished(true);
            }
        } else {
            // No bundles leave no cards, as the type map was just emptied.
            this.bundles = new ArrayList<>();
            if (callback != null) {
                callback.onFinished(false);
            }
        }
    }

    /**
     * Dialog mode is never cleared in this class; camera views created before the call were built
     * with isDialog false.
     */
    void setDialog() {
        this.isDialog = true;
    }

    void shouldMinimized(boolean shouldMinimized) {
        this.shouldMinimized = shouldMinimized;
    }

    /**
     * collapse true hides the content and shows the up arrow; false shows the content and the down
     * arrow. Each property is set only when it differs.
     */
    private void collapseImageUp(ViewHolder holder, boolean collapse) {
        if (collapse) {
            if (!(View.GONE == holder.cardContent.getVisibility())) {
                holder.cardContent.setVisibility(View.GONE);
            }
            if (!holder.collapseImage.getDrawable().equals(icArrowUpBlack)) {
                holder.collapseImage.setImageDrawable(icArrowUpBlack);
            }
        } else {
            if (!(View.VISIBLE == holder.cardContent.getVisibility())) {
                holder.cardContent.setVisibility(View.VISIBLE);
            }
            if (!holder.collapseImage.getDrawable().equals(icArrowDownBlack)) {
                holder.collapseImage.setImageDrawable(icArrowDownBlack);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Feature views in token order; onBindViewHolder indexes them by supported-feature
         * position.
         */
        final ArrayList<GenericType> views;
        final CardView holder;
        final TextView bundleLabel;
        final ImageView collapseImage;
        final View cardContent;
        final ImageView cardBundleIcon;
        final View titleContainer;
        final View mainContainer;
        /**
         * The icon path last requested for cardBundleIcon.
         */
        Object iconPath;

        /**
         * Each holder starts with the icon tag at IMAGE_NOT_DISPLAYED, so its first bind always
         * loads the icon; the views list is copied so it no longer depends on the list built in
         * onCreateViewHolder.
         */
        ViewHolder(CardView holder, ArrayList<GenericType> views) {
            super(holder);
            this.holder = holder;
            bundleLabel = this.holder.findViewById(R.id.card_bundle_label);

            collapseImage = this.holder.findViewById(R.id.card_bundle_collapse_image);
            cardContent = this.holder.findViewById(R.id.card_bundle_content);
            cardBundleIcon = this.holder.findViewById(R.id.card_bundle_icon);
            cardBundleIcon.setTag(IMAGE_OPTIONS, IMAGE_NOT_DISPLAYED);
            titleContainer = this.holder.findViewById(R.id.card_bundle_title_container);
            mainContainer = this.holder.findViewById(R.id.card_bundle_main_container);
            this.views = new ArrayList<>(views);
        }
    }

    /**
     * Private utility class to help assign dynamic Drawable to an ImageView given by its path.
     */
    private static class DrawableSimpleTarget extends SimpleTarget<Drawable> {
        private final ImageView cardBundleIcon;

        DrawableSimpleTarget(ImageView cardBundleIcon) {
            this.cardBundleIcon = cardBundleIcon;
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // A failure hides the icon and resets the tag so the next bind tries again; if the
            // icon was already hidden, the tag is left as it is.
            if (!(View.GONE == cardBundleIcon.getVisibility())) {
                cardBundleIcon.setVisibility(View.GONE);
                cardBundleIcon.setTag(IMAGE_OPTIONS, IMAGE_NOT_DISPLAYED);
            }
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // A drawable equal to the one shown is skipped; otherwise the icon is shown and the
            // tag set, so later binds with the same path skip loading.
            if (!resource.equals(cardBundleIcon.getDrawable())) {
                cardBundleIcon.setImageDrawable(resource);
                cardBundleIcon.setTag(IMAGE_OPTIONS, IMAGE_DISPLAYED);
                if (!(View.VISIBLE == cardBundleIcon.getVisibility())) {
                    cardBundleIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Holds, per map entry, the type string, the bundle name and the keys of its supported
     * features; onCreateViewHolder uses the type string.
     */
    private static class TypeData {
        private final String viewType;
        private final ArrayList<String> keyData = new ArrayList<>();
        private final String bundleName;

        TypeData(String viewType, BundleData bundleData) {
            this.viewType = viewType;
            this.bundleName = bundleData.getName();
            for (BundleData.DeviceData deviceData : bundleData.getMembersData().values()) {
                for (BundleData.DeviceData.FeatureData data : deviceData.getFeaturesData()) {
                    if (BundleData.isFeatureSupported(data.getName())) {
                        // Namespace and name are joined with no separator, the same form the bind
                        // error log prints.
                        this.keyData.add(data.getNamespace() + data.getName());
                    }
                }
            }
        }

        public String getBundleName() {
            return bundleName;
        }

        public ArrayList<String> getKeyData() {
            return keyData;
        }

        String getViewType() {
            return viewType;
        }
    }
    // General Callbacks
    public interface SelectionListener {
        /**
         * Method call when a bundle card title is long pressed
         * @param context The context of the long pressed View.
         * @param data The bundle data that contains the Feature.
         */
        @SuppressWarnings("unused")
        void onSelect(@NonNull Context context, BundleData data);

        /**
         * Called on a long press of a feature row with the feature, its bundle's name and the
         * card's adapter position.
         */
        void onSelect(@NonNull Context context, BundleData.DeviceData.FeatureData data, String bundleName, int bundlePosition);
    }

    /**
     * Public interface listener used callback when the user collapse the bundle View on card list.
     * Needs to be implemented for minimizing or unminimizing item view.
     */
    public interface BundleStateListener {
        /**
         * Method call when the collapse image of a bundle card is clicked
         * @param collapse Whether the bundle content is visible after the click.
         * @param loadPosition The adapter position of the current bundle.
         * @param context The application context.
         * @param bundleList The actual custom bundles array.
         */
        @SuppressWarnings("unused")
        void onCollapse(@NonNull Context context, ArrayList<BundleData> bundleList, boolean collapse, int loadPosition);
    }
}
