package com.pelvalin.integratech.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.logger.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Activity that serve for management of multiple accounts.
 */
public class AccountManagerActivity extends Activity {
    static final String TAG = AccountManagerActivity.class.getCanonicalName();

    /**
     * Tag for storing the account in the tag for every user address.
     */
    private static final int VIEW_TAG_ACCOUNT = R.string.key_account;

    /**
     * View.setTag(int, Object) requires resource ids as keys, so string resource ids are used as
     * the keys.
     */
    private static final int VIEW_TAG_DEFAULT_ACCOUNT = R.string.key_default_account;

    private AccountManager accountManager;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
        accountManager = AccountManager.get(this);
        // Uses AccountChooser's lookup, so this list shows the same accounts the app chooses from.
        AccountChooser ac = new AccountChooser();
        Account[] accounts = ac.getAccountsByType(this, "com.pelvalin.integratech");
        if (accounts.length == 0) {
            showEmptyView();
        } else {
            createListView(accounts);
        }
    }


    /**
     * Creates listview of data pass to this method.
     *
     * @param accounts type of array of {@link Account}
     */
    private void createListView(Account[] accounts) {

        List<Account> accountList = Arrays.asList(accounts);
        // Arrays.asList writes through to the array, so this sorts the passed array itself by
        // name, e.g. "ann@x" before "bob@x".
        Collections.sort(accountList, (d1, d2) -> d1.name.compareTo(d2.name));

        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            Log.e(TAG, "[createListView] The inflater is null!");
            return;
        }

        final LinearLayout list = (LinearLayout) findViewById(R.id.activity_account_manager_list);

        for (Account account : accountList) {
            View layout;
            try {
                // Inflating against the list with attachToRoot false resolves the item's layout
                // attributes. The row is added only after it is filled in.
                layout = inflater.inflate(R.layout.list_item_account_manager, list, false);
            } catch (InflateException e) {
                Log.e(TAG, "[createListView] Cannot inflate the requested xml. Exception: " + e);
                // Aborts the whole build, so later rows and the info button handler below are not
                // set up.
                return;
            }

            // Must be set before selectedState or unselectedState, which read the account from
            // this tag.
            layout.setTag(VIEW_TAG_ACCOUNT, account);
            TextView usernameView = layout.findViewById(R.id.list_item_account_manager_username);
            TextView domainView = layout.findViewById(R.id.list_item_account_manager_domain);
            final View deleteIcon = layout.findViewById(R.id.list_item_account_manager_delete_icon);
            final View itemView = layout;
            final Activity activity = this;
            final Account alert_account = account;
            usernameView.setText(account.name.split("@")[0]);
            String serverAddress = getFullServerAddress(account);
            // Accounts whose name has no '@' are left out, and the inflated row is never added.
            if(serverAddress == null) continue;

            domainView.setText(serverAddress);
            deleteIcon.setOnClickListener(v -> {
                AlertDialog.Builder alertDeleteDialogBuilder = new AlertDialog.Builder(activity, R.style.main_alert_dialog);
                Spanned warning;
                // The flags form of Html.fromHtml exists from API 24. Older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    warning = Html.fromHtml(activity.getString(R.string.warning_remove_account_prefix) + "<b>" + alert_account.name + "</b>" + activity.getString(R.string.warning_remove_account_suffix), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    warning = Html.fromHtml(activity.getString(R.string.warning_remove_account_prefix) + "<b>" + alert_account.name + "</b>" + activity.getString(R.string.warning_remove_account_suffix));
                }
                alertDeleteDialogBuilder.setTitle(R.string.title_remove_account);
                alertDeleteDialogBuilder.setMessage(warning);
                // The row is removed only after the account manager confirms the removal. On error
                // the row stays and only a log line is written.
                alertDeleteDialogBuilder.setPositiveButton(R.string.label_remove, (dialog1, id) -> removeAccount(alert_account, new ResultCallback() {
                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "onError: " + error);
                    }

                    @Override
                    public void onResult() {
                        Log.i(TAG, "Account removed!");
                        removeView(list, itemView);
                    }
                }));
                alertDeleteDialogBuilder.setNegativeButton(R.string.label_cancel, (dialog12, id) -> dialog12.dismiss());
                // create alert dialog
                AlertDialog alertDialog =alertDeleteDialogBuilder. create();
                // show dialog
                alertDialog.show();
            });

            // when the user clicks an account
            layout.setOnClickListener(v -> {
                Intent i = new Intent();
                // The caller receives the chosen account's full name in the "username" extra.
                i.putExtra("username", account.name);
                setResult(RESULT_OK, i);
                finish();
            });

            // Drawing the list also rewrites the stored state. Every account not marked default is
            // saved as "account_default_false".
            if ("account_default_true".equals(accountManager.getUserData(account, "account_default_state"))) {
                selectedState(layout);
            } else {
                unselectedState(layout);
            }

            list.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

        final Activity activity = this;
        View buttonInfo = findViewById(R.id.activity_account_manager_button_info);
        buttonInfo.setOnClickListener(v -> {
            AlertDialog.Builder dialogInfo = new AlertDialog.Builder(activity, R.style.main_alert_dialog);
            dialogInfo.setTitle(R.string.label_info);
            dialogInfo.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_info));
            dialogInfo.setPositiveButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());
            dialogInfo.setMessage(R.string.label_info_account_manager);
            dialogInfo.show();
        });
    }

    /**
     * Method for getting the domain from the full user address.
     *
     * @param account A user address of type {@link Account}
     * @return domain in string format, or null if the address has no domain
     */
    private String getFullServerAddress(Account account) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(account.name.split("@")[1]);
        } catch (Exception ex) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Method to remove an account from the account manager.
     *
     * @param account  user address as an account of {@link Account}
     * @param callback result callback of type {@link ResultCallback}
     */
    private void removeAccount(Account account, ResultCallback callback) {
        // Same as SDK_INT >= 22, where removeAccount takes the activity and reports a Bundle.
        if (Build.VERSION.SDK_INT > 21) {
            AccountManagerCallback<Bundle> accountManagerCallback = (accountManagerFuture -> {
                try {
                    Bundle bundle = accountManagerFuture.getResult();
                    boolean removed = bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                    if (removed) {
                        callback.onResult();
                    } else {
                        callback.onError("Account not removed!");
                    }
                } catch (Exception e) {
                    callback.onError("Account not removed! Exception: " + e.getMessage());
                }
            });
            // remove the account
            accountManager.removeAccount(account, this, accountManagerCallback, null);
        } else {
            AccountManagerCallback<Boolean> accountManagerCallback = future -> {
                try {
                    Boolean booleanResult = future.getResult();
                    if (booleanResult) {
                        callback.onResult();
                    } else {
                        callback.onError("Account not removed!");
                    }
                } catch (Exception ex) {
                    callback.onError("Account not removed! Exception: " + ex.getMessage());
                }
            };
            // remove the account
            accountManager.removeAccount(account, accountManagerCallback, null);
        }
    }

    /**
     * Marks every account of the list view as not default, also in {@code accountManager}.
     *
     * @param list Type of {@link LinearLayout}
     */
    private void removeDefaultAccount(final LinearLayout list) {
        // Goes through unselectedState, so each child's account is also stored as not default, not
        // just redrawn.
        for (int i = 0; i < list.getChildCount(); ++i) {
            unselectedState(list.getChildAt(i));
        }
    }

    /**
     * Method removes the child from the linearList.
     *
     * @param list   type of {@link LinearLayout}
     * @param layout type of {@link View}
     */
    final void removeView(LinearLayout list, View layout) {
        list.removeView(layout);

        // Shows the empty text once the last row is gone.
        if (list.getChildCount() == 0) {
            showEmptyView();
        }
    }

    /**
     * Method for setting the view to a "Selected state."
     *
     * @param layout type of {@link View}
     */
    private void selectedState(View layout) {
        // change background color
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.ink25));
        // change font style
        TextView usernameView = layout.findViewById(R.id.list_item_account_manager_username);
        usernameView.setTypeface(null, Typeface.BOLD);
        // Set user data
        accountManager.setUserData((Account) layout.getTag(VIEW_TAG_ACCOUNT), "account_default_state", "account_default_true");
        // Set a tag
        layout.setTag(VIEW_TAG_DEFAULT_ACCOUNT, true);
    }

    /**
     * Method for showing an empty view.
     */
    private void showEmptyView() {
        findViewById(R.id.activity_account_manager_text_not_found).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_account_manager_list).setVisibility(View.GONE);
    }

    /**
     * Method for toggling the view to unselected state.
     *
     * @param layout type of {@link View}
     */
    private void unselectedState(View layout) {
        // change background color
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.ink10));
        // change font style
        TextView usernameView = layout.findViewById(R.id.list_item_account_manager_username);
        usernameView.setTypeface(null, Typeface.NORMAL);
        // Set user data
        accountManager.setUserData((Account) layout.getTag(VIEW_TAG_ACCOUNT), "account_default_state", "account_default_false");
        // Set a tag
        layout.setTag(VIEW_TAG_DEFAULT_ACCOUNT, false);
    }

    /**
     * Intrface for removing an account.
     */
    interface ResultCallback {
        /**
         * Removal result method.
         */
        void onResult();

        /**
         * Method for error callback.
         *
         * @param error type of the error
         */
        void onError(String error);
    }
}
