/*
 * Binder interface through which a client sends login, logout, credential, sync and cancel
 * requests to the SNS service. A client gets an ISnsRequester from asInterface, which hands back
 * the Stub itself in the same process and otherwise wraps the remote binder in a Proxy. Proxy.call
 * writes an interface token, the app id, one int and, for two of the six requests, two strings.
 * Stub.onTransact reads them in that same order and dispatches to the implementation. The reply
 * carries an exception header and, except for cancelSync, the int request id, so both sides must
 * change together.
 */
package com.sec.android.app.sns;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The SNS service's request interface. Each request returns its request id (-1 when it fails);
 * the outcome comes later through the caller's ISnsServiceCallback under that id.
 */
public interface ISnsRequester extends IInterface {

	public abstract static class Stub extends Binder implements ISnsRequester {
		/**
		 * Interface token: Proxy.call writes it first and enforceInterface checks it before
		 * onTransact reads any argument.
		 */
		private static final String DESCRIPTOR = "com.sec.android.app.sns.ISnsRequester";
		/**
		 * The six codes run consecutively from FIRST_CALL_TRANSACTION. The range check in
		 * onTransact assumes authLogin is the lowest and cancelSync the highest, so a new method
		 * needs a code inside that range or a changed check.
		 */
		private static final int TRANSACTION_authLogin = IBinder.FIRST_CALL_TRANSACTION + 0;
		private static final int TRANSACTION_authLogout = IBinder.FIRST_CALL_TRANSACTION + 1;
		private static final int TRANSACTION_oAuthCredentialGet = IBinder.FIRST_CALL_TRANSACTION + 2;
		private static final int TRANSACTION_syncContactsNow = IBinder.FIRST_CALL_TRANSACTION + 3;
		private static final int TRANSACTION_syncCalendarNow = IBinder.FIRST_CALL_TRANSACTION + 4;
		private static final int TRANSACTION_cancelSync = IBinder.FIRST_CALL_TRANSACTION + 5;

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
			// object itself and in-process callers skip parceling.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from this process gives the Stub, called directly.
		 * Any other binder is wrapped in a new Proxy.
		 */
		public static ISnsRequester asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ISnsRequester) {
				return (ISnsRequester) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
			// Answered before the range check and without enforceInterface, because the caller
			// only asks for the descriptor.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the six are left to Binder's default handling, so none of them reads
			// the parcel as a request.
			if (code < TRANSACTION_authLogin || code > TRANSACTION_cancelSync) {
				return super.onTransact(code, data, reply, flags);
			}
			// Every call starts with the app id and one int (the sp type, or the polling id of
			// cancelSync); login and credential calls add two strings.
			data.enforceInterface(DESCRIPTOR);
			// Same order as Proxy.call: for authLogin(5, 2, "u", "p") the parcel holds the token,
			// 5, 2, "u", "p".
			int _arg0 = data.readInt();
			int _arg1 = data.readInt();
			int _result = 0;
			switch (code) {
				case TRANSACTION_authLogin: {
					// The id is read into a local first, so it comes off the parcel before the
					// password.
					String _arg2 = data.readString();
					_result = authLogin(_arg0, _arg1, _arg2, data.readString());
					break;
				}
				case TRANSACTION_authLogout:
					_result = authLogout(_arg0, _arg1);
					break;
				case TRANSACTION_oAuthCredentialGet: {
					String _arg2 = data.readString();
					_result = oAuthCredentialGet(_arg0, _arg1, _arg2, data.readString());
					break;
				}
				case TRANSACTION_syncContactsNow:
					_result = syncContactsNow(_arg0, _arg1);
					break;
				case TRANSACTION_syncCalendarNow:
					_result = syncCalendarNow(_arg0, _arg1);
					break;
				case TRANSACTION_cancelSync:
					cancelSync(_arg0, _arg1);
					break;
			}
			// The exception header precedes the result, matching the proxy's readException before
			// readInt.
			reply.writeNoException();
			// cancelSync is void, so its reply holds only the header, and Proxy.call reads no int
			// for that code.
			if (code != TRANSACTION_cancelSync) {
				reply.writeInt(_result);
			}
			return true;
		}

		private static class Proxy implements ISnsRequester {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// The remote binder, so this proxy can be passed on or compared as that binder.
				return mRemote;
			}

			// Two-way call: writes the arguments in the order onTransact reads them, waits for the
			// reply and reads the request id from it.
			private int call(int code, int appID, int arg, boolean withStrings, String str1, String str2)
					throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, even when transact
				// or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must come first, because onTransact checks it before reading the
					// two ints.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(appID);
					_data.writeInt(arg);
					// Only authLogin and oAuthCredentialGet pass true, matching the two cases in
					// onTransact that read two strings.
					if (withStrings) {
						_data.writeString(str1);
						_data.writeString(str2);
					}
					// Flags 0 makes a two-way call: this thread blocks until the service has
					// written the reply.
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows an exception that the service wrote into the reply, before any
					// result is read.
					_reply.readException();
					// For cancelSync the reply carries no int, so 0 is returned locally and
					// cancelSync discards it.
					return (code != TRANSACTION_cancelSync) ? _reply.readInt() : 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int authLogin(int appID, int spType, String id, String password) throws RemoteException {
				return call(TRANSACTION_authLogin, appID, spType, true, id, password);
			}

			@Override
			public int authLogout(int appID, int spType) throws RemoteException {
				return call(TRANSACTION_authLogout, appID, spType, false, null, null);
			}

			@Override
			public int oAuthCredentialGet(int appID, int spType, String grantInfo, String extra) throws RemoteException {
				return call(TRANSACTION_oAuthCredentialGet, appID, spType, true, grantInfo, extra);
			}

			@Override
			public int syncContactsNow(int appID, int spType) throws RemoteException {
				return call(TRANSACTION_syncContactsNow, appID, spType, false, null, null);
			}

			@Override
			public int syncCalendarNow(int appID, int spType) throws RemoteException {
				return call(TRANSACTION_syncCalendarNow, appID, spType, false, null, null);
			}

			@Override
			public void cancelSync(int appID, int pollingID) throws RemoteException {
				// The pollingID travels in the same int slot that other requests use for the sp
				// type.
				call(TRANSACTION_cancelSync, appID, pollingID, false, null, null);
			}
		}
	}

	public int authLogin(int appID, int spType, String id, String password) throws RemoteException;

	public int authLogout(int appID, int spType) throws RemoteException;

	public int oAuthCredentialGet(int appID, int spType, String grantInfo, String extra) throws RemoteException;

	public int syncContactsNow(int appID, int spType) throws RemoteException;

	public int syncCalendarNow(int appID, int spType) throws RemoteException;

	public void cancelSync(int appID, int pollingID) throws RemoteException;
}
