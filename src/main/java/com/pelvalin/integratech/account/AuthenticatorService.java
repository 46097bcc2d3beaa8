/*
 * Returns the account authenticator's binder only when bound with the account framework's
 * authenticator action; any other action yields null.
 */
package com.pelvalin.integratech.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

  /**
   * Static and created on first bind, so one instance, tied to the first service as its context,
   * serves all later binds.
   */
  private static AccountAuthenticator authenticator;

  @Override
  public IBinder onBind(Intent intent) {
    IBinder ret = null;
    if (android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
      ret = getAuthenticator().getIBinder();
    }
    return ret;
  }

  private AccountAuthenticator getAuthenticator() {
    if (authenticator == null) {
      authenticator = new AccountAuthenticator(this);
    }
    return authenticator;
  }

}
