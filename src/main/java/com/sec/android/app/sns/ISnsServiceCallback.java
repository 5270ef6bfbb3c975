/*
 * Defines a one-way Binder callback that carries the outcome of one request across processes. The
 * caller side goes through Proxy, which writes the arguments into a Parcel. The receiving side
 * goes through Stub.onTransact, which reads them back and calls onResponse. Both sides must read
 * and write the fields in the same order and with the same encoding, or the values will shift out
 * of place.
 */
package com.sec.android.app.sns;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISnsServiceCallback extends IInterface{

	public abstract static class Stub extends Binder implements ISnsServiceCallback {
		private static final String DESCRIPTOR = "com.sec.android.app.sns.ISnsServiceCallback";
		/**
		 * Proxy sends this code and onTransact dispatches on it, so both must use the same value.
		 */
		private static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISnsServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// When the binder belongs to this process, the local object is returned and used
			// directly without parceling; a remote binder gets wrapped in a Proxy instead.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ISnsServiceCallback) {
				return (ISnsServiceCallback) iin;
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
				case TRANSACTION_onResponse: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					// Each boolean travels as an int, 1 for true and 0 for false, and any nonzero
					// value reads back as true.
					boolean _arg2 = (0 != data.readInt());
					boolean _arg3 = (0 != data.readInt());
					Uri _arg4 = null;
					// A presence flag comes before the Uri, matching the 1 or 0 that Proxy writes,
					// so a null Uri takes up only that one int.
					if (0 != data.readInt()) {
						_arg4 = Uri.CREATOR.createFromParcel(data);
					}
					int _arg5 = data.readInt();
					int _arg6 = data.readInt();
					String _arg7 = data.readString();
					onResponse(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISnsServiceCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onResponse(int reqID, int reqType, boolean bSuccess, boolean bContinue,
					Uri uri, int errCode, int subErrCode, String reason) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(reqID);
					_data.writeInt(reqType);
					_data.writeInt(((bSuccess) ? 1 : 0));
					_data.writeInt(((bContinue) ? 1 : 0));
					if (uri != null) {
						_data.writeInt(1);
						uri.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(errCode);
					_data.writeInt(subErrCode);
					_data.writeString(reason);
					// The call is oneway with a null reply, so it returns without waiting for the
					// receiver, and nothing thrown in the remote onResponse comes back to this
					// caller.
					mRemote.transact(Stub.TRANSACTION_onResponse, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}

	public void onResponse(int reqID, int reqType, boolean bSuccess, boolean bContinue, Uri uri, int errCode, int subErrCode, String reason) throws RemoteException;

}
