package com.pelvalin.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalin.logger.Log;
import com.pelvalin.widget.activity.WidgetManagerActivity;
import com.pelvalin.widget.manager.BuildManager;
import com.pelvalin.widget.manager.UpdateManager;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.widget.storage.WidgetID;

import java.util.ArrayList;

/**
 * The activity shown to the user when choosing widgets.
 */
public class CardWidgetSettingsPage extends Activity
{
	private static final String TAG = CardWidgetSettingsPage.class.getName();

	/**
	 * The custom delete button listener.
	 * It is also used in the {@link WidgetTitleAdapter}
	 */
	private View.OnClickListener deleteButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The tag holds the row index, set by WidgetTitleAdapter just before it calls this
			// listener.
			int position = (int) view.getTag();

			widgetAdapter.notifyDataSetChanged();

			// Read the description before the list entry is removed below, since the index is only
			// valid until then.
			WidgetDescription desc = widgetDescriptions.get(position);

			// Order: mark the widget deleted, drop its feature subscriptions, delete it from
			// storage, then remove it from the list.
			UpdateManager.getInstance().setWidgetToDeletedState(CardWidgetSettingsPage.this,
					desc);
			CardWidgetProvider.unsubscribe(view.getContext(), desc.getFeatures());
			widgetAdapter.notifyDataSetChanged();

			WidgetPersistency.removeWidgetDescription(desc);

			// This is the same list instance the adapter holds, so removing by index here also
			// removes the row from the adapter.
			widgetDescriptions.remove(position);
			// Deleting the last widget shows the error dialog, and its OK button closes this
			// activity.
			if (widgetDescriptions.isEmpty())
			{
				CardWidgetSettingsPage.this.noWidgetLoadedAlert(
						CardWidgetSettingsPage.this);
			}
			widgetAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * The listener for the click on a ListView item. 
	 * <br/>
	 * See more: {@link #exportWidget(int)} 
	 */
	private AdapterView.OnItemClickListener widgetListItemClick = (parent, view, position, id) -> exportWidget(position);
	private EditClick editButtonListener;

	@Nullable
	private Dialog errorDialog;

	/** The scroll container */
	private LinearLayout scrollContainer;

	/** The ListView adapter, used to load the items in the {@link #widgetConfigListView} */
	private WidgetTitleAdapter widgetAdapter;

	/**
	 * The ListView that contains the widgets read from the local storage.
	 * <br/>
	 * Is used when the user wants to add a new widget to the Android home screen.
	 */
	private ListView widgetConfigListView;
	/** The widgets saved by the user */
	private ArrayList<WidgetDescription> widgetDescriptions;

	/** The top title container, hidden by {@link #showWidgetView()} */
	private View widgetTitleContainer;

	/** The top title view of the widget selection */
	private TextView widgetSelectionTitle;

	/**
	 * {@inheritDoc}
	 * <br/>
	 * When the selection title is hidden, the widget list is shown again instead of leaving.
	 * <br/>
	 * See also: {@link #showWidgetView()}
	 */
	@Override
	public void onBackPressed()
	{
		// The selection title is only found once the chooser is built, so with no account or no
		// widgets it stays null and back just leaves.
		if (widgetSelectionTitle != null && widgetSelectionTitle.getVisibility() == View.GONE)
		{
			showWidgetView();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which happens later in createWidgetChooser.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//noinspection ConstantConditions
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Builds the chooser or shows an error dialog; the layout is only set in the first case.
		findWidgetDescriptionExportedByUser();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The listeners and adapter stay null when the chooser was never built, hence the null
		// checks.
		if (editButtonListener != null)
		{
			editButtonListener.destroy();
		}
		editButtonListener = null;
		deleteButtonListener = null;
		if (errorDialog != null)
		{
			errorDialog.dismiss();
		}
		errorDialog = null;
		scrollContainer = null;
		if (widgetAdapter != null)
		{
			widgetAdapter.destroy();
		}
		widgetAdapter = null;
		widgetConfigListView = null;
		widgetListItemClick = null;
	}

	/**
	 * Gets the logged in account from the Android phone / tablet.
	 *
	 * @return the logged in account and <b>null</b> if is not found a logged in account
	 */
	@Nullable
	private static Account getLoggedInAccount(Context context)
	{
		Log.d(TAG, "[getLoggedInAccount] ");

		//noinspection ConstantConditions
		AccountManager accMgr = AccountManager.get(context.getApplicationContext());
		// Only the first account of this type whose "account_logged_state" user data is
		// "account_logged_in" is returned.
		Account[] accounts = accMgr.getAccountsByType("com.pelvalin.integratech");
		for (Account a : accounts)
		{
			Log.d(TAG, "[getLoggedInAccount]  name: " + a.name
					+ " logged in: "
					+ accMgr.getUserData(a, "account_logged_state"));

			// The constant comes first, so missing user data (null) just fails the match.
			if ("account_logged_in".equals(
					accMgr.getUserData(a, "account_logged_state")))
			{
				return a;
			}
		}

		Log.w(TAG, "[getLoggedInAccount] Not found the logged account." +
				" Return null!");
		return null;
	}

	/**
	 * Creates the ListView with the current known widgets for the logged-in user.
	 */
	private void createWidgetChooser(String username)
	{
		setContentView(R.layout.widget_config_creator);
		// Make the window 80% the width of the screen
		// and 60% the height of the screen
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		// The casts truncate, e.g. 1080 x 1920 pixels gives a 864 x 1152 window.
		int width = (int) (displaymetrics.widthPixels * 0.8);
		int height = (int) (displaymetrics.heightPixels * 0.6);
		getWindow().setLayout(width, height);

		// These lookups only work after setContentView above.
		widgetConfigListView = findViewById(R.id.widget_config_scrollView);
		widgetTitleContainer = findViewById(R.id.card_widget_config_title_container);
		widgetSelectionTitle = findViewById(R.id.card_widget_config_title);
		scrollContainer = findViewById(R.id.scroll_container);
		createWidgetView(username);
	}

	private void createWidgetView(String username)
	{
		// Created before the adapter so its listener can be handed over below.
		editButtonListener = new EditClick(username);

		// The adapter gets the same list instance that the delete listener edits.
		widgetAdapter = new WidgetTitleAdapter(
				this.getApplicationContext(),
				R.layout.card_selection_item,
				widgetDescriptions);
		widgetAdapter.setDeleteButtonListener(deleteButtonListener);
		widgetAdapter.setEditButtonListener(editButtonListener.getClickListener());

		widgetConfigListView.setAdapter(widgetAdapter);
		widgetConfigListView.setOnItemClickListener(widgetListItemClick);
		widgetAdapter.notifyDataSetChanged();
	}

	/**
	 * Create a new widget.
	 * The widget is shown on the Android home screen.
	 */
	private void exportWidget(int position)
	{

		Bundle extras = getIntent().getExtras();
		// Without extras the id stays 0, which equals INVALID_APPWIDGET_ID and so takes the cancel
		// branch.
		int widgetID = 0;
		if (extras != null)
		{
			widgetID = extras
					.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		}
		// Only a positive id counts as a real home screen widget.
		if (widgetID > AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			// RESULT_OK with the id confirms the widget to the host; RESULT_CANCELED makes the
			// host drop it.
			setResult(Activity.RESULT_OK, resultValue);
			WidgetDescription desc = widgetDescriptions.get(position);
			// The id is stored on the description so getWidgetDescriptorByWidgetId can find it
			// later.
			desc.getWidgetIds().add(new WidgetID(widgetID));
			WidgetPersistency.saveWidgetDescription(desc);
			subscribeAndGetFeatures(getApplicationContext(), desc, widgetID);
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
		}
		// Finishes in both branches so the result goes back to the host.
		finish();
	}

	/**
	 * Finds the widgets made by the user.
	 */
	private void findWidgetDescriptionExportedByUser()
	{
		Account account = getLoggedInAccount(getApplicationContext());
		if (account == null)
		{
			showErrorDialog(this,
					getString(R.string.label_widget_not_logged_in));
		}
		else
		{
			ArrayList<WidgetDescription> desc =
					(ArrayList<WidgetDescription>) WidgetPersistency.loadWidgetDescriptions(account.name);
			// A null result (storage not initialized) and an empty one both lead to the alert.
			if (desc != null && !desc.isEmpty())
			{
				widgetDescriptions = desc;
				createWidgetChooser(account.name);
			}
			else
			{
				noWidgetLoadedAlert(this);
			}
		}
	}

	private void noWidgetLoadedAlert(Context context)
	{
		showErrorDialog(context,
				getString(R.string.label_widget_invalid_widget));
	}

	private void showErrorDialog(Context context, String message)
	{

		// Replaces any earlier dialog in the field, so onDestroy only dismisses the latest one.
		errorDialog = new Dialog(context);
		errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorDialog.setContentView(R.layout.widget_creator_editbox);
		Window w = errorDialog.getWindow();
		if (w != null)
		{
			w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}

		TextView textView = errorDialog.findViewById(R.id.widget_editor_title);
		textView.setText(message);

		EditText editText = errorDialog.findViewById(R.id.widget_editor_edit);
		// The editor layout is reused, with the edit box and cancel button hidden so only the
		// message and OK remain.
		editText.setVisibility(View.GONE);
		Button cancelButton = errorDialog.findViewById(R.id.widget_editor_button_cancel);
		cancelButton.setVisibility(View.GONE);
		Button okButton = errorDialog.findViewById(R.id.widget_editor_button_ok);
		okButton.setOnClickListener(v -> {
			CardWidgetSettingsPage.this.finish();
			CardWidgetSettingsPage.this.errorDialog.dismiss();
		});
		errorDialog.show();
	}

	/**
	 * Shows the widget list again.
	 * <br/>
	 * It is also made that:<br/>
	 * <ul>
	 *     <li>the selection title is visible and the title container is hidden</li>
	 *     <li>the list view of all available widgets is put just after the title.</li>
	 *     <li>the {@link #scrollContainer} has {@link RelativeLayout.LayoutParams} with {@link RelativeLayout.LayoutParams#WRAP_CONTENT <b>wrap_content</b> }
	 *     for height and width</li>
	 * </ul>
	 */
	private void showWidgetView()
	{
		widgetSelectionTitle.setVisibility(View.VISIBLE);
		widgetTitleContainer.setVisibility(View.GONE);

		RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.card_widget_config_title);
		scrollContainer.setLayoutParams(layoutParams);

		widgetConfigListView.setAdapter(widgetAdapter);
		widgetAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates the home screen widget and fires the subscribe and get actions for its features.
	 * Features that can not be fetched are reset and saved.
	 */
	private void subscribeAndGetFeatures(Context context, WidgetDescription widgetDescription,
	                                     int appWidgetId)
	{
		Account account = getLoggedInAccount(getApplicationContext());
		// Username is null when no logged-in account is found and is passed on as is.
		String username = account == null ? null : account.name;

		byte[] image = widgetDescription.getIconByteArray();
		Bitmap bitmap = null;
		// A null or empty icon leaves the bitmap null.
		if ((image != null) && (image.length != 0))
		{
			bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		}
		BuildManager.getInstance().updateAppWidget(this,
				appWidgetId,
				widgetDescription.getTitle(),
				bitmap,
				username);

		// A feature that is both subscribable and gettable gets both broadcasts.
		for (WidgetFeature wf : widgetDescription.getFeatures())
		{
			if (CardWidgetProvider.isSubscribableFeature(wf.getFeature()))
			{
				CardWidgetProvider.sendLocalBroadcast(context, ActionType.SUBSCRIBE, wf);
			}
			if (CardWidgetProvider.isGettableFeature(wf.getFeature()))
			{
				CardWidgetProvider.sendLocalBroadcast(context, ActionType.GET, wf);
			}
			else
			{
				// Features that can not be fetched are reset to a blank state and saved, both
				// through the feature list and on their own.
				wf.setFailed(false);
				wf.setState("");
				wf.setUpdateTime("");
				wf.setAlertShowing(false);
				widgetDescription.getFeatures().applyChangesToDb();
				WidgetPersistency.saveFeatureDescription(wf);
			}
		}

	}

	/**
	 * Opens WidgetManagerActivity for the clicked row, with the username fixed at creation.
	 */
	private class EditClick
	{
		private View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int position = (int) view.getTag();
				Intent intent = new Intent(
						CardWidgetSettingsPage.this,
						WidgetManagerActivity.class);
				// Carries the list position, not a database id.
				intent.putExtra("key-editable", position);
				intent.putExtra("authAccount", username);
				CardWidgetSettingsPage.this.startActivity(intent);
			}
		};
		private final String username;

		EditClick(String username)
		{
			this.username = username;
		}

		void destroy()
		{
			// After this, getClickListener returns null.
			clickListener = null;
		}

		View.OnClickListener getClickListener()
		{
			return clickListener;
		}
	}
}
