/*
 * Keeps one app-wide controller that swaps fragments into the R.id.container_fragment container
 * and records which screen is showing as a FragmentState. init must run before any state change,
 * because it supplies the FragmentManager, the GUI listener and the tablet flag; destroy drops the
 * singleton so the next getInstance starts fresh. setState stores the new state, replaces the
 * container contents and tells the GUI listener which of three views to show. onBackPressed steps
 * back from the current state, most often to HOME, and reports the state change through a
 * FragmentStateListener. Visibilities are passed as View constants or -1.
 */
package com.pelvalin.integratech;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.pelvalin.integratech.device.IconViewDialog;
import com.pelvalin.integratech.fragment.AccountFragment;
import com.pelvalin.integratech.fragment.DefaultViewFragment;
import com.pelvalin.integratech.fragment.HistoryFragment;
import com.pelvalin.integratech.fragment.MediaExtractorFragment;
import com.pelvalin.integratech.fragment.NotificationFragment;
import com.pelvalin.integratech.fragment.PreferenceSettingsFragment;
import com.pelvalin.integratech.fragment.ScanFragment;
import com.pelvalin.integratech.fragment.VideoFragment;
import com.pelvalin.integratech.fragment.VirtualDeviceFragment;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.rest.View;
import com.pelvalin.integratech.view.VirtualDeviceParameterDialog;
import com.pelvalin.protocol.history.HistoryIQ;

import java.util.List;

public class FragmentStateManager {

	/**
	 * Created lazily by getInstance and reset to null by destroy.
	 */
	private static FragmentStateManager instance;
	private FragmentGUIListener fragmentGUIListener;
	private FragmentManager fragmentManager;
	/**
	 * The fragment most recently passed to startFragmentTransition; null before the first
	 * transition and after destroy.
	 */
	@Nullable
	private Fragment containerFragmentLayout;
	/**
	 * Set in init; decides whether a plain VIDEO state shows minimized and whether
	 * minimizeFragment acts at all.
	 */
	private boolean isTablet;
	/**
	 * The last video fragment handed to setState for VIDEO or VIDEO_FULL;
	 * closeFullScreenVideoFragment hides this one.
	 */
	private VideoFragment fullscreenVideoFragment;

	@Nullable
	private FragmentState currentFragmentState = null;

	private FragmentStateManager() {

	}

	/**
	 * The unsynchronized check skips the lock once the instance exists; the second check inside
	 * the lock stops two threads from each creating one.
	 */
	public static FragmentStateManager getInstance() {
		if (instance == null) {
			synchronized (FragmentStateManager.class) {
				if (instance == null)
					instance = new FragmentStateManager();
			}
		}
		return instance;
	}

	/**
	 * Calls the fragment's onDestroy callback directly, without a transaction; nothing happens
	 * when no fragment has been shown yet.
	 */
	public void closeOpenFragment() {
		if (getCurrentFragment() == null) return;
		getCurrentFragment().onDestroy();
	}

	@NonNull
	public HistoryFragment getHistoryFragment() {
		return new HistoryFragment();
	}

	public FragmentState getState() {
		return currentFragmentState;
	}

	public boolean isState(final FragmentState state) {
		return this.currentFragmentState == state;
	}

	/**
	 * The state is stored before the switch, so a branch that ignores an unsuitable param
	 * (VIRTUAL_PARAMETER, VIDEO) still leaves the new state recorded.
	 */
	public void setState(final FragmentState state, @Nullable final Object param) {
		currentFragmentState = state;

		// A null state throws NullPointerException here.
		switch (state) {

			case HOME: {
				fragmentGUIListener.onStateChange(android.view.View.GONE, -1, android.view.View.VISIBLE);
				break;
			}

			case HISTORY: {
				startFragmentTransition(getHistoryFragment());

				// The transition runs first, so containerFragmentLayout is already the new
				// HistoryFragment when it is cast; param must be a List of features.
				if (param != null) {
					((HistoryFragment) containerFragmentLayout).setFeatures((List) param);
					((HistoryFragment) containerFragmentLayout).getHistoryEvents(true, HistoryIQ.Order.DESCENDING, false, true, 0, true, false);
				}
				showFullScreenContainerFragment();
				break;
			}

			case MEDIA_EXTRACTOR: {
				// Rejects null or any other type before a fragment is created.
				if (!(param instanceof MediaExtractorFragment.MediaExtractorListener))
					throw new IllegalArgumentException("The provided listener is not of required type");

				final MediaExtractorFragment extractorFragment = new MediaExtractorFragment();
				extractorFragment.setExtractorListener((MediaExtractorFragment.MediaExtractorListener) param);

				startFragmentTransition(extractorFragment);
				showFullScreenContainerFragment();
				break;
			}

			case VIRTUAL_DEVICE: {
				startFragmentTransition(new VirtualDeviceFragment());
				showFullScreenContainerFragment();
				break;
			}

			case VIRTUAL_PARAMETER: {
				if (param instanceof VirtualDeviceParameterDialog) {
					startFragmentTransition((VirtualDeviceParameterDialog) param);
					showFullScreenContainerFragment();
				}
				break;
			}

			case ACCOUNT: {
				startFragmentTransition(new AccountFragment());
				showFullScreenContainerFragment();
				break;
			}

			case QR_CAMERA: {
				final ScanFragment scanFragment = new ScanFragment();
				// param is cast without a check: null passes through, any other non-listener type
				// throws ClassCastException.
				scanFragment.setQRCodeListener((ScanFragment.QRCodeListener) param);
				startFragmentTransition(scanFragment);
				showFullScreenContainerFragment();
				break;
			}

			case SETTINGS: {
				final PreferenceSettingsFragment preferenceSettingsFragment = new PreferenceSettingsFragment();
				if (param != null) {
					// Only the first element is inspected, so a list whose first item is a View is
					// passed on whole; an empty list or a non-View first item leaves the fragment
					// without views.
					final List<?> list = (List<?>) param;
					if (!list.isEmpty() && list.get(0) instanceof View) {
						preferenceSettingsFragment.setViews((List<View>) param);
					}
				}
				startFragmentTransition(preferenceSettingsFragment);
				showFullScreenContainerFragment();
				break;
			}

			case SETTINGS_VIEWS: {
				final DefaultViewFragment defaultViewFragment = new DefaultViewFragment();
				if (param != null) {
					final List<?> list = (List<?>) param;
					if (!list.isEmpty() && list.get(0) instanceof View) {
						defaultViewFragment.setViews((List<View>) param);
					}
				}
				// Unlike SETTINGS, no visibility change is sent, so the GUI keeps its current
				// layout.
				startFragmentTransition(defaultViewFragment);
				break;
			}

			case VIDEO:
			case VIDEO_FULL: {
				if (param instanceof VideoFragment) {
					fullscreenVideoFragment = (VideoFragment) param;

					// Only a plain VIDEO on a tablet is minimized; VIDEO_FULL on any device, or
					// VIDEO on a phone, goes fullscreen.
					if (isTablet && state != FragmentState.VIDEO_FULL) {
						showMinimizedContainerFragment();
						fullscreenVideoFragment.setMinimized(true);
					} else {
						showFullScreenContainerFragment();
						fullscreenVideoFragment.setMinimized(false);
					}

					startFragmentTransition(fullscreenVideoFragment);
				}
				break;
			}

			case NOTIFICATION: {
				final NotificationFragment notificationFragment = new NotificationFragment();
				startFragmentTransition(notificationFragment);
				showFullScreenContainerFragment();
				// The fragment is committed first so its receiver exists before the REST request
				// is sent.
				RESTClient.getInstance().getDeviceNotificationInstance(notificationFragment.getInstanceReceiver());
				break;
			}

			default: {
				setState(FragmentState.HOME, null);
				break;
			}
		}

	}

	/**
	 * Hides the currently visible video fragment.
	 *
	 * @param fragmentStateListener notified with the current state once the video is closed
	 */
	void closeFullScreenVideoFragment(final FragmentStateListener fragmentStateListener) {
		// close video if open
		if (fullscreenVideoFragment != null && fullscreenVideoFragment.isVisible()) {

			// The fragment is hidden, not removed; committing now and flushing pending
			// transactions makes it disappear before the listeners below run.
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.hide(fullscreenVideoFragment);
			fullscreenVideoFragment.onDestroyView();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			fragmentTransaction.commitNowAllowingStateLoss();
			fragmentManager.executePendingTransactions();
			fragmentGUIListener.onStateChange(android.view.View.GONE, android.view.View.VISIBLE, -1);
			fullscreenVideoFragment.setMinimized(false);
			// The listener gets the state being left, such as VIDEO, before setState switches to
			// HOME.
			fragmentStateListener.onEvent(currentFragmentState);
			setState(FragmentState.HOME, null);
		}
	}

	@Nullable
	Fragment getCurrentFragment() {
		return containerFragmentLayout;
	}

	void init(final AppCompatActivity appCompatActivity, final FragmentGUIListener fragmentGUIListener) {
		this.fragmentGUIListener = fragmentGUIListener;
		// Masks screenLayout to its size bits; LARGE and XLARGE both count as tablet.
		isTablet = (appCompatActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		fragmentManager = appCompatActivity.getSupportFragmentManager();
	}

	/**
	 * Clears the singleton reference too, so the next getInstance returns a new manager that needs
	 * init again.
	 */
	void destroy() {
		instance = null;
		fragmentGUIListener = null;
		fragmentManager = null;
		containerFragmentLayout = null;
		fullscreenVideoFragment = null;
		currentFragmentState = null;
	}

	/**
	 * On tablets, minimizes the open history or fullscreen video container view.
	 */
	void minimizeFragment() {
		// On phones, or in any other state, nothing changes.
		if (isTablet && currentFragmentState == FragmentState.HISTORY) {
			fragmentGUIListener.onStateChange(android.view.View.GONE, -1, -1);
		} else if (isTablet && currentFragmentState == FragmentState.VIDEO_FULL) {
			// this will only happen on tablet devices
			fragmentGUIListener.onStateChange(android.view.View.VISIBLE, -1, -1);
			showMinimizedContainerFragment();
		}
	}

	/**
	 * Will be called on the onBackPressed GUI event. Depending on the currently open fragment
	 * the activity will reverse its GUI behaviour.
	 *
	 * @param fragmentStateListener notified about the state being left
	 */
	void onBackPressed(final FragmentStateListener fragmentStateListener) {

		// HOME has nothing to go back to; a null state passes this check and throws at the switch
		// below.
		if (getInstance().currentFragmentState == FragmentState.HOME) {
			return;
		}

		switch (currentFragmentState) {
			case VIDEO_FULL: {
				// With an IconViewDialog open, back stops the fullscreen video and jumps to HOME;
				// otherwise it minimizes to VIDEO. Neither path calls setState, so no transaction
				// or GUI callback happens here.
				if (IconViewDialog.hasDialog()) {
					((VideoFragment) containerFragmentLayout).getFeatureListener().onFullscreenVideoStop();
					currentFragmentState = FragmentState.HOME;
				} else {
					((VideoFragment) containerFragmentLayout).getFeatureListener().onFullscreenVideoMinimized();
					((VideoFragment) containerFragmentLayout).setMinimized(true);
					currentFragmentState = FragmentState.VIDEO;
				}
				break;
			}

			case VIDEO: {
				closeFullScreenVideoFragment(fragmentStateListener);
				break;
			}

			case SETTINGS: {
				// SETTINGS notifies before switching to HOME while the default branch notifies
				// after, so the listener sees SETTINGS here but HOME there.
				fragmentStateListener.onEvent(currentFragmentState);
				FragmentStateManager.getInstance().minimizeFragment();
				currentFragmentState = FragmentState.HOME;
				fragmentGUIListener.onStateChange(android.view.View.GONE, -1, android.view.View.VISIBLE);
				break;
			}

			case SETTINGS_VIEWS: {
				fragmentStateListener.onEvent(currentFragmentState);
				// Goes back to SETTINGS with the views taken from the current DefaultViewFragment,
				// so the settings screen gets the same list again.
				setState(FragmentState.SETTINGS, ((DefaultViewFragment) containerFragmentLayout).getViews());
				break;
			}

			case VIRTUAL_PARAMETER: {
				// Returns to the device screen with a fresh VirtualDeviceFragment.
				getInstance().setState(FragmentState.VIRTUAL_DEVICE, null);
				break;
			}

			default: {
				// minimizeFragment runs while the old state is still set, so on a tablet HISTORY
				// or VIDEO_FULL gets its view change before the HOME update.
				FragmentStateManager.getInstance().minimizeFragment();
				currentFragmentState = FragmentState.HOME;
				fragmentGUIListener.onStateChange(android.view.View.GONE, -1, android.view.View.VISIBLE);
				fragmentStateListener.onEvent(currentFragmentState);
			}
		}
	}

	/**
	 * Changes the main fragment GUI to visible.
	 */
	void showMainFragment() {
		// Acts only in HOME; other states keep their container layout.
		if (getInstance().currentFragmentState == FragmentState.HOME)
			fragmentGUIListener.onStateChange(android.view.View.VISIBLE, -1, android.view.View.GONE);
	}

	private void showFullScreenContainerFragment() {
		fragmentGUIListener.onStateChange(android.view.View.VISIBLE, -1, android.view.View.GONE);
	}

	private void showMinimizedContainerFragment() {
		// Same as the fullscreen call except the third view stays VISIBLE.
		fragmentGUIListener.onStateChange(android.view.View.VISIBLE, -1, android.view.View.VISIBLE);
	}

	/**
	 * Starts the fragment transition by filling the container fragment layout with the provided
	 * fragment.
	 *
	 * @param fragment the fragment to add to the container layout
	 */
	private void startFragmentTransition(final Fragment fragment) {
		// The field is set before committing so getCurrentFragment and the casts in setState and
		// onBackPressed see the new fragment; commitNowAllowingStateLoss runs at once and does not
		// throw after the activity state is saved.
		containerFragmentLayout = fragment;
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container_fragment, containerFragmentLayout);
		fragmentTransaction.commitNowAllowingStateLoss();
	}

	/**
	 * This interface is called on internal fragment state changes.
	 */
	interface FragmentStateListener {

		void onEvent(final FragmentState currentFragmentState);

	}

	/**
	 * Each constant selects one branch in setState; HOME is the resting state that onBackPressed
	 * leaves alone.
	 */
	public enum FragmentState {
		HOME,
		HISTORY,
		MEDIA_EXTRACTOR,
		ACCOUNT,
		SETTINGS,
		SETTINGS_VIEWS,
		VIDEO,
		VIDEO_FULL,
		VIRTUAL_DEVICE,
		VIRTUAL_PARAMETER,
		QR_CAMERA,
		NOTIFICATION
	}

	/**
	 * This interface is called on gui changes created by the fragment state manager.
	 */
	public interface FragmentGUIListener {

		/**
		 * This method is called when the page state changes; each value is a view
		 * visibility or -1.
		 */
		void onStateChange(int toolView, int idHome, int idBack);
	}

}
