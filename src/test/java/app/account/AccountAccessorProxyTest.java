/*
 * Checks AccountAccessorProxy against a local Binder that plays the remote side of transaction
 * code 2. The fake enforces the interface token, so a proxy that writes a wrong token fails. A
 * good call is answered with no exception, a present flag of 1 and the parcelled Account. The
 * tests expect the proxy to read that account back, or to rethrow an exception written into the
 * reply as the same type.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.accounts.Account;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAccessorProxyTest {
    /** The remote side of transaction 2: replies with the account or with the failure. */
    private static Binder remote(Account account, RuntimeException failure) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.common.internal.IAccountAccessor");
                // Any other code, or a failure passed in, is answered with an exception in the
                // reply parcel instead of an account.
                if (code != 2 || failure != null) {
                    reply.writeException(failure != null ? failure : new IllegalArgumentException("code " + code));
                    return true;
                }
                reply.writeNoException();
                // The 1 marks the account as present and comes before its parcelled form.
                reply.writeInt(1);
                account.writeToParcel(reply, 0);
                return true;
            }
        };
    }

    @Test
    public void getAccountReadsTheRepliedAccount() throws Exception {
        Account account = new Account("ann@example.test", "com.example");
        assertEquals(account, new AccountAccessorProxy(remote(account, null)).getAccount());
    }

    @Test
    public void aRemoteExceptionIsRethrown() {
        AccountAccessorProxy proxy = new AccountAccessorProxy(remote(null, new SecurityException("denied")));
        // The message survives the parcel, so "denied" shows that the rethrown exception is the
        // remote one.
        assertEquals("denied", assertThrows(SecurityException.class, proxy::getAccount).getMessage());
    }
}
