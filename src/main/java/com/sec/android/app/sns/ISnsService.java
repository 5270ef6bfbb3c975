/*
 * Binder interface through which a client registers an ISnsServiceCallback with the SNS service
 * and reports whether a contacts or calendar sync is pending for an sp type. Stub.onTransact
 * switches on the transaction code, checks the interface token, reads the arguments and calls the
 * implementation. Proxy sends every method through one call helper. That helper writes either the
 * callback's binder or an sp type with a flag, and reads an int result only for registerCallback.
 * Argument order and reply layout must stay the same on both sides.
 */
package com.sec.android.app.sns;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The SNS service's registration interface: a client registers its callback and gets its app id,
 * and tells the service whether a sync is still pending.
 */
public interface ISnsService extends IInterface {

	public abstract static class Stub extends Binder implements ISnsService {
		private static final String DESCRIPTOR = "com.sec.android.app.sns.ISnsService";
		/**
		 * The helper in Proxy writes a binder for every code up to unregisterCallback, and two
		 * ints for every code above it. The two callback codes must therefore stay the lowest.
		 */
		private static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
		private static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		private static final int TRANSACTION_setContactsSyncPending = IBinder.FIRST_CALL_TRANSACTION + 2;
		private static final int TRANSACTION_setCalendarSyncPending = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			// Lets queryLocalInterface return this object, so asInterface skips the proxy in the
			// same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null gives null. A same-process binder gives the Stub itself. Any other binder gets a
		 * new Proxy.
		 */
		public static ISnsService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ISnsService) {
				return (ISnsService) iin;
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
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					// The client's callback arrives as a binder and is wrapped through
					// ISnsServiceCallback.Stub.asInterface before registration.
					int _result = registerCallback(ISnsServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					// The int that registerCallback returns is the only result any transaction
					// here sends back.
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					unregisterCallback(ISnsServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setContactsSyncPending: {
					data.enforceInterface(DESCRIPTOR);
					// The sp type is read in its own statement, so it comes off the parcel before
					// the flag.
					int _arg0 = data.readInt();
					// The flag travels as an int and any nonzero value counts as true.
					// setContactsSyncPending(2, true) arrives as 2 and 1.
					setContactsSyncPending(_arg0, 0 != data.readInt());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setCalendarSyncPending: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					setCalendarSyncPending(_arg0, 0 != data.readInt());
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled above, including unknown ones, go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISnsService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			// Two-way call: writes the arguments, waits for the reply and reads its int, if any.
			private int call(int code, ISnsServiceCallback callback, int spType, boolean flag, boolean readsResult)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Picks the payload by code: registration codes carry a binder, pending codes
					// carry the sp type and flag.
					if (code <= TRANSACTION_unregisterCallback) {
						// A null callback is sent as a null binder rather than throwing here.
						_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					} else {
						_data.writeInt(spType);
						_data.writeInt(flag ? 1 : 0);
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
					// Only registerCallback passes true; the other replies hold just the exception
					// header.
					return readsResult ? _reply.readInt() : 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int registerCallback(ISnsServiceCallback callback) throws RemoteException {
				// The sp type and flag are ignored for registration codes, so 0 and false are
				// placeholders.
				return call(TRANSACTION_registerCallback, callback, 0, false, true);
			}

			@Override
			public void unregisterCallback(ISnsServiceCallback callback) throws RemoteException {
				call(TRANSACTION_unregisterCallback, callback, 0, false, false);
			}

			@Override
			public void setContactsSyncPending(int spType, boolean bPending) throws RemoteException {
				// The callback slot is unused for pending codes, so null is passed.
				call(TRANSACTION_setContactsSyncPending, null, spType, bPending, false);
			}

			@Override
			public void setCalendarSyncPending(int spType, boolean bPending) throws RemoteException {
				call(TRANSACTION_setCalendarSyncPending, null, spType, bPending, false);
			}
		}
	}

	public int registerCallback(ISnsServiceCallback callback) throws RemoteException;

	public void unregisterCallback(ISnsServiceCallback callback) throws RemoteException;

	public void setContactsSyncPending(int spType, boolean bPending) throws RemoteException;

	public void setCalendarSyncPending(int spType, boolean bPending) throws RemoteException;
}
