/*
 * Serializes login, logout and OAuth credential requests to a provider service, one at a time,
 * through a handler created on the main thread. Clients in the same process bind, get the service
 * from SnsAccountBinder, and post messages to getHandler(). Message what 0 carries a new request,
 * which is appended to mReqQueue; what 1 carries a provider answer, which responseCallback also
 * posts. The handler waits for the provider binding before acting. Then requestAction sends only
 * the head of the queue, and responseAction hands the answer to that head, removes it and posts
 * another request message if more wait. A retry-login start command instead posts a notification
 * and stops the service.
 */
package com.sec.android.app.snsaccount;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sec.android.app.snsaccount.type.SnsAccountReqType;
import com.sec.android.app.snsaccount.type.SnsAccountSpType;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import java.util.ArrayList;

public class SnsAccountService extends SnsAccountProviderServiceBase {
    /**
     * Indexed by msg.what for logging: 0 is a request message, 1 a response message.
     */
    public static final String[] MESSAGE_TYPE = { "Request", "Response" };
    private IBinder mBinder = null;
    private Handler mHandler = null;
    /**
     * Pending requests in arrival order; only the head is ever sent or answered, so element 0 is
     * the request that a provider answer belongs to.
     */
    private ArrayList<SnsAccountRequest> mReqQueue = null;
    /**
     * Counts one-second waits for the provider binding; shared by every waiting message and reset
     * to 0 once the binding is found or the wait gives up.
     */
    private int mRetryCount = 0;
    
    @Override
    public void onCreate() {
        Log.i("SnsAccount", "SnsAccountService : onCreate()");
        super.onCreate();
        mBinder = new SnsAccountBinder();
        mReqQueue = new ArrayList<SnsAccountRequest>();
        // Created with no Looper, so it runs on the thread calling onCreate; requestAction and
        // responseAction are only reached from here, so the queue is only touched on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("SnsAccount", "SnsAccountService : handleMessage - msg.what = " + MESSAGE_TYPE[msg.what]);
                if (msg.obj instanceof SnsAccountRequest) {
                    // Queued before the binding check, so a request arriving while unbound still
                    // waits its turn in the queue.
                    mReqQueue.add((SnsAccountRequest)msg.obj);
                }
                // Wait for the provider binding; give up after five retries
                if (getProviderService() != null && getProviderRequester() != null || mRetryCount >= 5) {    
                    // Starting from count 0, five unbound handlings one second apart raise the
                    // count to 5, so the sixth handling, about five seconds after the first, lands
                    // here even if the binding has just appeared.
                    if (mRetryCount >= 5) {
                        Log.e("SnsAccount", "doPollingPeriodAction : getProviderService() or getProviderRequester() is NULL!!!. Need to Bind Service.");
                        Bundle data = new Bundle();
                        data.putBoolean("result", false); 
                        // The failure goes to the request at the head of the queue, which
                        // responseAction removes before starting the next one; with an empty queue
                        // it only logs.
                        responseAction(data);
                        mRetryCount = 0;
                        
                    } else {
                        // Bound: a later wait starts again with its full five tries.
                        mRetryCount = 0;
                        // A request message only triggers the head of the queue, which may be an
                        // older request still in flight; requestAction then leaves it alone.
                        switch (msg.what) {
                        case 0:
                            requestAction();
                            break;
                        case 1:
                            responseAction((Bundle)msg.obj);
                            break;
                        }
                    }
                } else {
                    Log.d("SnsAccount", "SnsAccountService : handleMessage - Wait Bindng ");
                    // Tries again in a second without holding this thread; a response that arrived
                    // while unbound is redelivered, a request is not queued twice.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(msg.what, (msg.what == 1) ? msg.obj : null), 1000);
                    mRetryCount ++;
                }
            }
        };
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("SnsAccount", "SnsAccountService : onStartCommand");
        
        // Only the retry-login action does any work here; any other action just returns.
        if (intent.getAction().equals("com.sec.android.app.snsaccount.action.RETRY_LOGIN_NOTIFICATION")) {
            NotificationManager notiMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Defaults to -1, which fails the array lookups below; the exception is caught and no
            // notification is posted.
            int spType = intent.getIntExtra("ServiceProvider", -1);
            Log.d("SnsAccount", "SnsAccountService : onStartCommand() : RETRY_LOGIN_NOTIFICATION : spType = " + spType);
            try {
                Intent notiIntent = new Intent(SnsAccountResource.RETRY_LOGIN_ACTION[spType]);
                notiIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                notiIntent.putExtra("ServiceProvider", spType);
                notiIntent.putExtra("RetryLogin", true);
                PendingIntent launchIntent = PendingIntent.getActivity(this, 0, notiIntent, 0);

                int titleID = SnsAccountResource.RETRY_LOGIN_TITLE[spType];
                int iconID = SnsAccountResource.RETRY_LOGIN_ICON[spType];
                
                Notification noti = new Notification(iconID, getString(titleID), System.currentTimeMillis());
                noti.setLatestEventInfo(this, getString(titleID), getString(R.string.retry_login_noti_body), launchIntent);           
                
                AccountManager am = AccountManager.get(this);
                  // Posted only if an account of this provider's type still exists; spType is the
                  // notification id, so a later notice for the same provider replaces the earlier
                  // one.
                  if (am.getAccountsByType(SnsAccountType.ACCOUNT_TYPE[spType]).length > 0) {           
                      notiMgr.notify(spType, noti);
                  }
                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so each such command stops the service once
                // the notification step ends.
                stopSelf();
            }
        }
        // Asks the system to restart the service with the same intent if its process is killed
        // before the service stops itself.
        return Service.START_REDELIVER_INTENT;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("SnsAccount", "SnsAccountService : onBind");  
        super.onBind(intent);
        return mBinder;
    }
    
    /**
     * Provider answers are posted as what 1, so they are handled in order with requests and go
     * through the same binding check.
     */
    @Override
    protected void responseCallback(Bundle bundle) {
        mHandler.sendMessage(mHandler.obtainMessage(1, bundle));
    }
    
    /**
     * Sends the head request unless it is already in flight. It is marked state 1 first, so a
     * repeated request message does not send it twice. Returns false on an empty queue or on
     * failure.
     */
    private boolean requestAction() {
        
        if (mReqQueue.isEmpty()) {
            Log.e("SnsAccount", "requestAction : mReqQueue is NULL!!!");
            return false;
        }
            
        SnsAccountRequest request = mReqQueue.get(0);
        
        try {
            if (request.getReqState() != 1) {
                request.setReqState(1);
                int spType = request.getSpType();
                Log.d("SnsAccount", "=========== REQUEST : ReqType = " + SnsAccountReqType.REQ_TYPE[request.getReqType()] 
                                       + ", SpType = " + ((spType >= 0) ? SnsAccountSpType.NAME[spType] : null) + "===========");
                    
                // Type 0 is a login and type 2 a credential fetch, each taking two parameters;
                // type 1 is a logout. The id that the requester returns is stored on the request.
                switch (request.getReqType()) {
                case 0:
                    request.setReqID(getProviderRequester().authLogin(
                                          mAppID, request.getSpType(), request.getParameter(0), request.getParameter(1)));               
                    break;
                case 1:
                    request.setReqID(getProviderRequester().authLogout(
                            mAppID, request.getSpType()));             
                    break;
                case 2:
                    request.setReqID(getProviderRequester().oAuthCredentialGet(
                            mAppID, request.getSpType(), request.getParameter(0), request.getParameter(1)));
                    break;
                }
            } else {
                Log.e("SnsAccount", "requestAction : Current request state is On Going!!!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e("SnsAccount", "####### RemoteException : request FAILED !!!!! #######");
            // Answered as failed, like any other failure below, so the queue moves on.
            mHandler.sendMessage(mHandler.obtainMessage(1, new Bundle()));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(1, new Bundle()));
            return false;
        }
        return true;
    }
    
    /**
     * Hands the answer to the head request whatever its state, resets the state to 0 and removes
     * it, then posts a request message if more wait. For a queue [A, B], A gets the bundle, B
     * becomes the head, and the posted message sends B.
     */
    private boolean responseAction(Bundle bundle) {
        
        if (mReqQueue.isEmpty()) {
            Log.e("SnsAccount", "responseAction : mReqQueue is NULL!!!");
            return false;
        }
        
        SnsAccountRequest request = mReqQueue.get(0);
        int spType = request.getSpType();
        Log.d("SnsAccount", "=========== RESPONSE : ReqType = " + SnsAccountReqType.REQ_TYPE[request.getReqType()] 
                               + ", SpType = " + ((spType >= 0) ? SnsAccountSpType.NAME[spType] : null) + "===========");
        
        if (request.getResponse() != null)
            request.getResponse().onResponse(bundle);
        request.setReqState(0);
        mReqQueue.remove(0);
        
        if (!mReqQueue.isEmpty()) {
            Log.e("SnsAccount", "responseAction : mReqQueue.size() = " + mReqQueue.size());
            mHandler.sendMessage(mHandler.obtainMessage(0));
        }
        return true;
    }
    
    /**
     * Clients post here; what 0 with a SnsAccountRequest as obj queues that request.
     */
    public Handler getHandler() {
        return mHandler;
    }
    
    /**
     * Local binder that gives callers in the same process the service object itself.
     */
    public class SnsAccountBinder extends Binder {
        public SnsAccountService getService() {
            return SnsAccountService.this;
        }
    }
}
