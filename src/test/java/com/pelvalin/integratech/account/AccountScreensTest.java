/*
 * Builds the account activities with Robolectric, using intents and an in-memory AccountManager
 * without a server. Advanced options must hand the given endpoint back as result extras. The
 * sign-in and account list screens must find their views. A removed account must leave the list,
 * and once its broadcast is passed to AccountRemoveReceiver by hand, its session account must go
 * and XMPPService must stop. The developer options dialog must finish on send.
 */
package com.pelvalin.integratech.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalin.integratech.AppTest;
import com.pelvalin.integratech.R;
import com.pelvalin.xmppservice.XMPPService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The account screens open with their bound views found.
 */
public class AccountScreensTest extends AppTest {

    @Test
    public void advancedOptionsTakeTheGivenEndpointAndHandItBack() {
        // The activity fills its fields from these extras; the port is an int extra, and the field
        // shows it as text.
        Intent intent = new Intent()
                .putExtra("key_protocol", "http")
                .putExtra("key_port", 8080)
                .putExtra("key_host", "localhost");
        AccountAdvancedActivity activity = Robolectric.buildActivity(AccountAdvancedActivity.class, intent).setup().get();

        EditText port = activity.findViewById(R.id.activity_account_advanced_edit_text_port);
        assertEquals("8080", port.getText().toString());
        // The send button is expected to finish with RESULT_OK and hand back the same three
        // extras.
        activity.findViewById(R.id.activity_account_advanced_button_send).performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(8080, shadow.getResultIntent().getIntExtra("key_port", -1));
        assertEquals("http", shadow.getResultIntent().getStringExtra("key_protocol"));
        assertEquals("localhost", shadow.getResultIntent().getStringExtra("key_host"));
    }

    @Test
    public void signInAndAccountListOpenWithTheirViews() {
        AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertNotNull(signIn.usernameEditText);
        assertNotNull(signIn.passwordEditText);
        assertNotNull(signIn.loginButton);

        // The shadow adds the account directly; its row must show "anna", the part of the name
        // before the @.
        Shadows.shadowOf(AccountManager.get(application()))
                .addAccount(new Account("anna@home.test", "com.pelvalin.integratech"));
        AccountManagerActivity list = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        ViewGroup rows = list.findViewById(R.id.activity_account_manager_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("anna", ((TextView) rows.getChildAt(0).findViewById(R.id.list_item_account_manager_username))
                .getText().toString());
    }

    @Test
    public void anAccountRemovedFromTheListIsGoneWithItsSession() {
        AccountManager am = AccountManager.get(application());
        Account anna = new Account("anna@home.test", "com.pelvalin.integratech");
        Bundle data = new Bundle();
        // The account carries "true" under this key in its user data; after removal the test
        // treats the last recorded broadcast as the one the removal sent.
        data.putString("com.pelvalin.event.remove.fire", "true");
        am.addAccountExplicitly(anna, null, data);
        // A second account with the same name but the session's account type; the receiver must
        // remove it too.
        Account session = new Account("anna@home.test", "com.pelvalin.integratech.account.xmpp");
        am.addAccountExplicitly(session, null, null);
        AccountManagerActivity list = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        ViewGroup rows = list.findViewById(R.id.activity_account_manager_list);

        rows.getChildAt(0).findViewById(R.id.list_item_account_manager_delete_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, am.getAccountsByType("com.pelvalin.integratech").length);
        assertEquals(0, rows.getChildCount());

        // The app hears of it as the system hands it the broadcast: the session's account of that name goes, and the
        // session ends.
        Shadows.shadowOf(application()).grantPermissions("android.permission.GET_ACCOUNTS");
        // Robolectric only records the sent broadcasts, so the last recorded intent is passed to
        // the receiver by hand.
        List<Intent> sent = Shadows.shadowOf(application()).getBroadcastIntents();
        new AccountRemoveReceiver().onReceive(application(), sent.get(sent.size() - 1));
        assertEquals(0, am.getAccountsByType(session.type).length);
        // The receiver must stop XMPPService, so it is the next stopped service recorded by the
        // shadow application.
        assertEquals(XMPPService.class.getName(),
                Shadows.shadowOf(application()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void developerOptionsShowTheFileLoggingSwitch() {
        DeveloperOptionsDialog activity = Robolectric.buildActivity(DeveloperOptionsDialog.class).setup().get();
        assertNotNull(activity.fileLoggingCheckBox);
        assertFalse(activity.fileLoggingCheckBox.isChecked());
        // Send must finish the activity, and the file logging box starts unchecked.
        activity.findViewById(R.id.dialog_developer_options_button_send).performClick();
        assertEquals(true, activity.isFinishing());
    }
}
