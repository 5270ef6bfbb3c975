package com.sec.android.app.sns;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.sec.android.app.snsaccount.type.SnsAccountSpType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SNS app (package com.sec.android.app.sns), which is not in this repository: it
 * signs in to the networks and syncs for this app. This one keeps the accounts its caller gives it
 * (addUser), logs them in and out, and answers each request through the callback of the request's
 * app id, always after the request call has returned (posted to the main looper).
 */
public class SnsService {
    private static final int REQ_LOGIN = 2;
    private static final int REQ_LOGOUT = 3;
    private static final int REQ_OAUTH_CREDENTIAL = 27;
    private static final int REQ_SYNC_CONTACTS = -3;
    private static final int REQ_SYNC_CALENDAR = -2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, ISnsServiceCallback> mCallbacks = new ConcurrentHashMap<Integer, ISnsServiceCallback>();
    private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
    private final Map<Integer, String> mLoggedIn = new ConcurrentHashMap<Integer, String>();
    private final Map<Integer, Runnable> mPendingAnswers = new ConcurrentHashMap<Integer, Runnable>();
    private final Map<String, Boolean> mSyncPending = new ConcurrentHashMap<String, Boolean>();
    private final AtomicInteger mLastAppID = new AtomicInteger();
    private final AtomicInteger mLastReqID = new AtomicInteger();

    /** An account that authLogin accepts for an email/password provider. */
    public void addUser(int spType, String id, String password) {
        mPasswords.put(spType + "/" + id, password);
    }

    /** The user logged in to the provider, or null. */
    public String getLoggedInUser(int spType) {
        return mLoggedIn.get(spType);
    }

    /** What set*SyncPending last said for the provider ("contacts" or "calendar"), or null. */
    public Boolean getSyncPending(String what, int spType) {
        return mSyncPending.get(what + "/" + spType);
    }

    /** The address where the provider's sign-in page ends for this user. */
    public static String signInCallback(String signInPage, String user) {
        return Uri.parse(signInPage).getQueryParameter("next") + "?user=" + Uri.encode(user);
    }

    private int answer(final int appID, final int reqType, final boolean success, final Uri uri,
            final int errCode, final int subErrCode, final String reason) {
        final int reqID = mLastReqID.incrementAndGet();
        Runnable answer = new Runnable() {
            public void run() {
                ISnsServiceCallback callback = mCallbacks.get(appID);
                // Dropped when cancelSync removed it or the caller unregistered.
                if (mPendingAnswers.remove(reqID) == null || callback == null) {
                    return;
                }
                try {
                    callback.onResponse(reqID, reqType, success, false, uri, errCode, subErrCode, reason);
                } catch (RemoteException e) {
                    mCallbacks.remove(appID);
                }
            }
        };
        mPendingAnswers.put(reqID, answer);
        mHandler.post(answer);
        return reqID;
    }

    private int answer(int appID, int reqType, boolean success, int errCode, int subErrCode) {
        return answer(appID, reqType, success, null, errCode, subErrCode, success ? null : "Failed");
    }

    private static String base(int spType) {
        return "http://localhost/sns/" + SnsAccountSpType.NAME[spType];
    }

    private int sync(int appID, int spType, int reqType) {
        boolean loggedIn = mLoggedIn.containsKey(spType);
        return answer(appID, reqType, loggedIn, loggedIn ? 0 : 9001, 0);
    }

    public final ISnsService.Stub service = new ISnsService.Stub() {
        public int registerCallback(ISnsServiceCallback callback) {
            int appID = mLastAppID.incrementAndGet();
            mCallbacks.put(appID, callback);
            return appID;
        }

        public void unregisterCallback(ISnsServiceCallback callback) {
            mCallbacks.values().remove(callback);
        }

        public void setContactsSyncPending(int spType, boolean bPending) {
            mSyncPending.put("contacts/" + spType, bPending);
        }

        public void setCalendarSyncPending(int spType, boolean bPending) {
            mSyncPending.put("calendar/" + spType, bPending);
        }
    };

    public final ISnsRequester.Stub requester = new ISnsRequester.Stub() {
        public int authLogin(int appID, int spType, String id, String password) {
            if (spType >= 12 && spType <= 14) {
                // OAuth: the answer is the sign-in page, which ends at <name>/auth/callback.
                String next = base(spType) + "/auth/callback";
                Uri page = Uri.parse(base(spType) + "/signin").buildUpon()
                        .appendQueryParameter("next", next).build();
                return answer(appID, REQ_LOGIN, true, page, 0, 0, null);
            }
            String known = mPasswords.get(spType + "/" + id);
            if (known == null) {
                return answer(appID, REQ_LOGIN, false, 3111, 31111);
            }
            if (!known.equals(password)) {
                return answer(appID, REQ_LOGIN, false, 3111, 31112);
            }
            mLoggedIn.put(spType, id);
            return answer(appID, REQ_LOGIN, true, 0, 0);
        }

        public int authLogout(int appID, int spType) {
            mLoggedIn.remove(spType);
            return answer(appID, REQ_LOGOUT, true, 0, 0);
        }

        public int oAuthCredentialGet(int appID, int spType, String grantInfo, String extra) {
            String user = (grantInfo == null) ? null : Uri.parse(grantInfo).getQueryParameter("user");
            if (user == null || user.length() == 0) {
                return answer(appID, REQ_OAUTH_CREDENTIAL, false, 0, 0);
            }
            mLoggedIn.put(spType, user);
            Uri uri = Uri.parse("content://com.sec.android.app.provider.sns/people/username=" + user);
            return answer(appID, REQ_OAUTH_CREDENTIAL, true, uri, 0, 0, null);
        }

        public int syncContactsNow(int appID, int spType) {
            return sync(appID, spType, REQ_SYNC_CONTACTS);
        }

        public int syncCalendarNow(int appID, int spType) {
            return sync(appID, spType, REQ_SYNC_CALENDAR);
        }

        public void cancelSync(int appID, int pollingID) {
            mPendingAnswers.remove(pollingID);
        }
    };
}
