/*
 * Client-side Binder proxy whose getAccount sends transaction code 2 with the interface token,
 * rethrows any exception the remote side reported, and reads a typed Account from the reply.
 */
package app.account;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.ParcelHelper;

public final class AccountAccessorProxy implements AccountAccessor, IInterface {
    public final IBinder binder;

    public AccountAccessorProxy(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    public final Account getAccount() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.common.internal.IAccountAccessor");
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make the call synchronous, so the reply is complete when transact returns.
            binder.transact(2, data, reply, 0);
            reply.readException();
        } catch (RuntimeException exception) {
            // Data is recycled in the finally block on every path, while reply stays open until
            // the Account has been read from it.
            reply.recycle();
            throw exception;
        } finally {
            data.recycle();
        }
        Account account = (Account) ParcelHelper.readTyped(reply, Account.CREATOR);
        reply.recycle();
        return account;
    }
}
