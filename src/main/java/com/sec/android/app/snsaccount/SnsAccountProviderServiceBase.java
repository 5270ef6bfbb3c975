/*
 * An abstract Android service that binds to two remote services in the com.sec.android.app.sns
 * package. Once the first one connects, it registers a callback with it and receives an app ID.
 * Each response arriving through that callback becomes a Bundle that is passed to the subclass's
 * responseCallback. The getters block the caller for up to about five seconds while waiting for
 * both bindings. Teardown happens once: in onUnbind when the service was bound, and otherwise in
 * onDestroy.
 */
package com.sec.android.app.snsaccount;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.sec.android.app.sns.ISnsRequester;
import com.sec.android.app.sns.ISnsService;
import com.sec.android.app.sns.ISnsServiceCallback;
import com.sec.android.app.snsaccount.type.SnsAccountReqType;

public abstract class SnsAccountProviderServiceBase extends Service {

	private ServiceConnection mSvcConnection = null;
	private ServiceConnection mReqConnection = null;
	// Set on the main thread, read by binding and sync threads.
	private volatile ISnsService    mService = null;
	private volatile ISnsRequester  mRequester = null;
	private ISnsServiceCallback mCallback = null;
	/**
	 * Stays -1 until registerCallback returns, and stays -1 if that call throws.
	 */
	protected volatile int mAppID = -1;
	/**
	 * Set by onUnbind so that onDestroy does not unbind the same connections a second time.
	 */
	private boolean mUnbound = false;

	public SnsAccountProviderServiceBase() {
		mSvcConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = ISnsService.Stub.asInterface(service);
				try {
					// The value returned by registration becomes this service's app ID.
					mAppID = mService.registerCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e("SnsAccount", "####### registerCallback FAILED !!!!! #######");
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		mReqConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mRequester = ISnsRequester.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mRequester = null;
			}
		};
	}

	abstract protected void responseCallback(Bundle data);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		bindService(new Intent(ISnsService.class.getName()).setPackage("com.sec.android.app.sns"), mSvcConnection, Context.BIND_AUTO_CREATE); //Service
		bindService(new Intent(ISnsRequester.class.getName()).setPackage("com.sec.android.app.sns"), mReqConnection, Context.BIND_AUTO_CREATE); // Requester
		// This is assigned right after the bind requests; connection callbacks are posted to the
		// main thread and so run after onCreate returns, which means registerCallback gets this
		// object.
		mCallback = new RequestCallback(SnsAccountProviderServiceBase.this);
		super.onCreate();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		try {
			if (mService != null)
				mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e("SnsAccount", "####### RemoteException : unregisterCallback FAILED !!!!! #######");
		}
		unbindService(mSvcConnection);
		unbindService(mReqConnection);
		mUnbound = true;
		mService = null;
		mRequester = null;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// A service that was only started gets no onUnbind; its two bindings end here.
		if (!mUnbound) {
			unbindService(mSvcConnection);
			unbindService(mReqConnection);
		}
		super.onDestroy();
	}

	/**
	 * When the call comes from another process, onResponse runs on a binder thread, so subclasses
	 * receive responseCallback off the main thread.
	 */
	class RequestCallback extends ISnsServiceCallback.Stub {
		Context mAppContext = null;

		RequestCallback(Context ctxt) {
			mAppContext = ctxt;
		}

		@Override
		public void onResponse(int reqID, int reqType, boolean bSuccess,
				boolean bContinue, Uri uri, int errCode, int subErrCode,
				String reason) throws RemoteException {

			String uriString = (uri != null) ? uri.toString() : null;

			Log.d("SnsAccount", "RECEIVED DATA : "
				+ "ReqID = [" + reqID + "]"
				+ ", ReqType = [" + SnsAccountReqType.getReqType(reqType) + "]"
				+ ", bSuccess = [" + bSuccess + "]"
				+ ", URI = [" + uriString + "]"
				+ ", ErrCode = [" + errCode + "]"
				+ ", SubErrCode = [" + subErrCode + "]"
				+ ", reason = [" + reason + "]");

			// Only the result, the two error codes, the reason and the Uri string go into the
			// Bundle; reqID, reqType and bContinue are only logged.
			Bundle data = new Bundle();
			data.putBoolean("result", bSuccess);
			data.putInt("errorcode", errCode);
			data.putInt("suberrorcode", subErrCode);
			data.putString("reason", reason);
			data.putString("uri", uriString);

			responseCallback(data);
		}
    }

	public int getAppID() {
		return mAppID;
	}

	/**
	 * Blocks the calling thread until both bindings exist or the wait runs out, then returns
	 * mService, which may still be null.
	 */
	public ISnsService getProviderService() {
		Thread t = new SnsRequestBindingThread();
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mService;
	}

	/**
	 * Waits for both bindings even though only the requester is returned.
	 */
	public ISnsRequester getProviderRequester() {
		Thread t = new SnsRequestBindingThread();
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mRequester;
	}

	private class SnsRequestBindingThread extends Thread {
		public void run() {
			doRequestBinding();
		}

		void doRequestBinding() {
			int i = 0;
			// Checks once a second, for at most five sleeps; for example, if both fields are set
			// 2.3 s in, the loop exits after the third sleep.
			while ((mService == null || mRequester == null) && (i < 5)) {
				SystemClock.sleep(1000);
				if (Log.isLoggable("SnsAccount", Log.DEBUG)) {
					Log.d("SnsAccount", "SnsAccountProviderServiceBase :SnsRequestBindingThread - Binding...");
				}
				i ++;
			}
			// i reaching 5 means all five waits were used up.
			if (i >= 5) {
				Log.e("SnsAccount", "SnsAccountProviderServiceBase : mService or mRequester is NULL!!!. Need to Bind Service." );
			}
		}
	}
}
