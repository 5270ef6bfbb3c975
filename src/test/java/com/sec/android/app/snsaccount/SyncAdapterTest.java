/*
 * Runs the MySpace, Facebook calendar and Twitter sync adapter services against the SNS app that
 * SnsHost binds. Each test calls start, which builds a sync service, binds it and calls startSync
 * with a Finished context; await then polls until the sync thread reports its SyncResult. logIn
 * must come before start for a sync to end cleanly. The unbind test relies on start leaving the
 * service in syncService, so onUnbind reaches the same instance that is syncing.
 */
package com.sec.android.app.snsaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IContentService;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import com.sec.android.app.sns.ISnsRequester;
import com.sec.android.app.sns.ISnsService;
import com.sec.android.app.sns.ISnsServiceCallback;
import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.facebook.FacebookSyncAdapterCalendarService;
import com.sec.android.app.snsaccount.myspace.MySpaceSyncAdapterContactsService;
import com.sec.android.app.snsaccount.twitter.TwitterSyncAdapterContactsService;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** The sync manager's part: bind a sync service and start a sync on its binder as the system uid. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    private final SnsHost host = new SnsHost();
    /**
     * Set by start and read by the unbind test; it holds the last service started.
     */
    private Service syncService;
    private final Intent syncIntent = new Intent("android.content.SyncAdapter");

    public SyncAdapterTest() {
        // Both authorities resolve to the app's own provider, so the adapters' contacts and
        // calendar queries land in its database.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", host.provider);
        ShadowContentResolver.registerProviderInternal("com.android.calendar", host.provider);
        // Calls on the sync binder then appear to come from the system uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    }

    static class Finished extends ISyncContext.Stub {
        /**
         * Volatile because the sync thread writes it while the test thread polls it in await.
         */
        volatile SyncResult result;

        public void sendHeartbeat() {
        }

        public void onFinished(SyncResult syncResult) {
            result = syncResult;
        }
    }

    private Finished start(Class<? extends Service> cls, String authority, int spType) throws Exception {
        syncService = Robolectric.buildService(cls, syncIntent).create().get();
        SnsHost.idle();
        Finished finished = new Finished();
        // The account name matches the one logIn adds, so a logged-in provider and the synced
        // account agree.
        Account account = new Account("user" + spType, SnsAccountType.ACCOUNT_TYPE[spType]);
        ISyncAdapter.Stub.asInterface(syncService.onBind(syncIntent)).startSync(finished, authority, account, new Bundle());
        return finished;
    }

    /** Answers are delivered once the sync thread waits for them (its wait moves the clock). */
    private static SyncResult await(Finished finished) throws InterruptedException {
        long start = SystemClock.uptimeMillis();
        // Ten seconds of wall time bound the wait; after that the assertion below fails with its
        // message.
        long end = System.currentTimeMillis() + 10000;
        while (finished.result == null && System.currentTimeMillis() < end) {
            // Until the looper clock has moved past start, the main looper is left alone. After
            // that each pass drains it, so queued answers reach the waiting sync thread.
            if (SystemClock.uptimeMillis() > start) {
                SnsHost.idle();
            }
            Thread.sleep(10);
        }
        assertNotNull("the sync did not finish", finished.result);
        return finished.result;
    }

    private void logIn(int spType) throws Exception {
        host.sns.addUser(spType, "user" + spType, "secret");
        // Logs in directly through the requester binder, bypassing the login screens.
        host.sns.requester.authLogin(0, spType, "user" + spType, "secret");
        SnsHost.idle();
    }

    @Test
    public void syncsFinishCleanWhenLoggedInAndWithAnAuthErrorWhenNot() throws Exception {
        logIn(1);
        logIn(0);
        // MySpace (1) and Facebook (0) were logged in, so their syncs end without error. Twitter
        // (2) never was, so its result counts exactly one auth exception.
        SyncResult myspace = await(start(MySpaceSyncAdapterContactsService.class, "com.android.contacts", 1));
        assertFalse(myspace.hasError());
        SyncResult calendar = await(start(FacebookSyncAdapterCalendarService.class, "com.android.calendar", 0));
        assertFalse(calendar.hasError());
        SyncResult twitter = await(start(TwitterSyncAdapterContactsService.class, "com.android.contacts", 2));
        assertEquals(1, twitter.stats.numAuthExceptions);
    }

    @Test
    public void anAnswerThatComesBeforeTheSyncRequestReturnsEndsTheSync() throws Exception {
        // Filled when the service registers its callback, so the requester proxy below can answer
        // through it.
        final ISnsServiceCallback[] callback = new ISnsServiceCallback[1];
        host.bindSns(SnsHost.binder(ISnsService.class, (proxy, method, args) -> {
            if (method.getName().equals("registerCallback")) {
                callback[0] = (ISnsServiceCallback) args[0];
            }
            // Every call, including registerCallback, still reaches the SNS app's real service.
            return method.invoke(host.sns.service, args);
        }), SnsHost.binder(ISnsRequester.class, (proxy, method, args) -> {
            if (!method.getName().equals("syncContactsNow")) {
                return method.invoke(host.sns.requester, args);
            }
            // The SNS app answers on its own binder thread before the request call returns.
            callback[0].onResponse(7, -3, true, false, null, 0, 0, null);
            // Returns 7, the value passed first to onResponse above, so the answer reaches the
            // service before the value it belongs to is returned.
            return 7;
        }));
        SyncResult myspace = await(start(MySpaceSyncAdapterContactsService.class, "com.android.contacts", 1));
        assertFalse(myspace.hasError());
        SyncResult twitter = await(start(TwitterSyncAdapterContactsService.class, "com.android.contacts", 2));
        assertFalse(twitter.hasError());
    }

    @Test
    public void unbindDuringASyncCancelsItAndResetsTheSyncState() throws Exception {
        logIn(1);
        Uri row = Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/1");
        ContentValues values = new ContentValues();
        // Sets the MySpace row's sync state to 3, so the reset to 0 asserted at the end is
        // visible.
        values.put("sync", 3);
        host.app.getContentResolver().update(row, values, null, null);
        Finished finished = start(MySpaceSyncAdapterContactsService.class, "com.android.contacts", 1);
        long start = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() == start) {
            Thread.sleep(10); // until the sync thread waits for its answer
        }
        // The sync manager's answer to isSyncPending: nothing is pending.
        Object contentService = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IContentService.class }, (proxy, method, args) -> Boolean.FALSE);
        // ContentResolver's static content service is replaced by a proxy that answers FALSE to
        // every call. The finally block puts back null so later tests do not see the proxy.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", contentService);
        try {
            syncService.onUnbind(syncIntent);
        } finally {
            ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", null);
        }
        SyncResult result = await(finished);

        assertFalse(result.hasError());
        // The cancelled sync must leave nothing pending in the SNS app and the provider's sync
        // state back at 0, with no error reported.
        assertEquals(Boolean.FALSE, host.sns.getSyncPending("contacts", 1));
        assertEquals(0, host.syncState(1));
    }
}
