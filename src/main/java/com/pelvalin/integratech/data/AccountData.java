package com.pelvalin.integratech.data;

import android.accounts.Account;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.pelvalin.integratech.account.AccountChooser;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.rest.User;
import com.pelvalin.logger.Log;

/**
 * Process-wide singleton holding at most one listener for a user-details request.
 */
public class AccountData
{
    private static final String TAG = AccountData.class.getName();

    public static final int ERROR_INVALID_OBJECTS = 0x01;

    private static AccountData instance;

    private AccountDataListener accountDataListener;

    private AccountData()
    {

    }

    /**
     * Created on the first call and reused after that.
     */
    public static AccountData getInstance()
    {
        if (instance == null)
            instance = new AccountData();
        return instance;
    }

    /**
     * Detaches the current callback, so a later REST response reaches no caller. The request
     * itself is not cancelled here.
     */
    public void destroy()
    {
        if (accountDataListener != null)
        {
            accountDataListener.destroy();
            accountDataListener = null;
        }
    }

    /**
     * Retrieves the active user details for the app's logged in account.
     * <p>
     * Be warned, in the case that there is no logged in account for the app, directly after this call the callback
     * method "onError" - with error code "ERROR_INVALID_OBJECTS" - will be invoked.
     *
     * @param activity the activity that calls this method (needed to retrieve the correct Account object)
     * @param adi the interface that will be called when the data is retrieved or an error occurs
     */
    public void getActiveUser(@NonNull AppCompatActivity activity, @NonNull AccountDataInterface adi)
    {
        AccountChooser chooser = new AccountChooser();
        Account account = chooser.getLoggedInAccount(activity);

        // With no logged-in account, onError is called before this method returns.
        if (account == null)
        {
            Log.e(TAG, "[getActiveUser] The logged account is null");
            adi.onError(ERROR_INVALID_OBJECTS);
            return;
        }

        // Each call replaces the stored listener and detaches the earlier one, so destroy
        // leaves no listener that can still deliver results.
        destroy();
        accountDataListener = new AccountDataListener(adi, account.name);
        RESTClient.getInstance().getUserDetails(account.name, accountDataListener);
    }

    public interface AccountDataInterface
    {
        void onUser(User user);

        void onError(int errorCode);
    }

    private class AccountDataListener implements RESTClient.UserListReceiver
    {
        @Nullable
        private AccountDataInterface dataInterface;

        private String accountName;

        AccountDataListener(@Nullable AccountDataInterface dataInterface, String accountName)
        {
            this.dataInterface = dataInterface;
            this.accountName = accountName;
        }

        @Override
        public void onError(int code, String message)
        {
            Log.e(TAG, "[getActiveUser - onError] error code: " + code + ", message: " + message);
            // After destroy, results are dropped.
            if (dataInterface != null)
                dataInterface.onError(code);
        }

        @Override
        public void onUser(User user)
        {
            // The account name is attached as the user's internal address before the user is
            // passed on.
            user.setInternalAddress(accountName);
            if (dataInterface != null)
                dataInterface.onUser(user);
        }

        void destroy()
        {
            dataInterface = null;
        }

    }
}
