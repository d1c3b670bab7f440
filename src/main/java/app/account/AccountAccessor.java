/*
 * The account accessor interface that AccountAccessorProxy implements over a Binder.
 */
package app.account;

import android.accounts.Account;
import android.os.RemoteException;

public interface AccountAccessor {
    Account getAccount() throws RemoteException;
}
