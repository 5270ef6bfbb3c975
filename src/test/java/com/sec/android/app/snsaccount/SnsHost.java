package com.sec.android.app.snsaccount;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.sec.android.app.sns.ISnsRequester;
import com.sec.android.app.sns.ISnsService;
import com.sec.android.app.sns.SnsService;
import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.db.SnsAccountDBHelper;
import com.sec.android.app.snsaccount.facebook.FacebookAuthenticatorService;
import com.sec.android.app.snsaccount.myspace.MySpaceAuthenticatorService;
import com.sec.android.app.snsaccount.twitter.TwitterAuthenticatorService;
import com.sec.android.app.snsaccount.type.SnsAccountSpType;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Plays the system's part under Robolectric: the SNS app's stand-in bound for its two Intents,
 * SnsAccountService created and bound for the app's own Intent, the three authenticators'
 * account types known to AccountManager, and the authenticators bound and asked as
 * AccountManager asks them.
 */
public class SnsHost {
    /**
     * Indexed by spType: 0 Facebook, 1 MySpace, 2 Twitter. authenticator(spType) relies on this
     * order.
     */
    public static final Class<?>[] AUTHENTICATORS = { FacebookAuthenticatorService.class,
            MySpaceAuthenticatorService.class, TwitterAuthenticatorService.class };

    public final Application app = RuntimeEnvironment.getApplication();
    public final SnsService sns = new SnsService();
    public final SnsAccountService service;
    public final SnsAccountContentProvider provider;

    public SnsHost() {
        // A new process has no database helper yet; Robolectric keeps static fields between tests.
        try {
            // The old helper is closed before the field is cleared, so no database handle from an
            // earlier test stays open.
            java.lang.reflect.Field instance = SnsAccountDBHelper.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                ((SnsAccountDBHelper) instance.get(null)).close();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails at once instead of leaving the helper shared between tests.
            throw new AssertionError(e);
        }
        // The provider is registered and the SNS app's Intents are bound before the service is
        // created. Any binding or query the service makes on creation then finds them.
        provider = Robolectric.setupContentProvider(SnsAccountContentProvider.class);
        ShadowApplication host = shadowOf(app);
        bindSns(sns.service, sns.requester);
        service = Robolectric.buildService(SnsAccountService.class).create().get();
        Intent own = new Intent(app, SnsAccountService.class);
        // Binding the app's own Intent returns this same instance's binder, so activities under
        // test talk to host.service.
        host.setComponentNameAndServiceForBindServiceForIntent(own, own.getComponent(), service.onBind(own));
        // Each supported type must be known to AccountManager, or it refuses accounts of that
        // type.
        for (int spType : SnsAccountSpType.SUPPORTED_LIST) {
            shadowOf(AccountManager.get(app)).addAuthenticator(SnsAccountType.ACCOUNT_TYPE[spType]);
        }
        host.grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Drains the binds posted during setup, so every test starts from a settled main looper.
        idle();
    }

    /** The provider's sync state ("sync" of sync_all_contacts_list), or -1 when it holds none. */
    public int syncState(int spType) {
        Cursor c = app.getContentResolver().query(
                Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/" + spType), null, null, null, null);
        try {
            int sync = c.getColumnIndex("sync");
            // -1 covers both a missing row and a null column.
            return c.moveToFirst() && !c.isNull(sync) ? c.getInt(sync) : -1;
        } finally {
            c.close();
        }
    }

    /** The stored polling cycle in seconds ("time" of polling_cycle). */
    public int pollingCycle() {
        Cursor c = app.getContentResolver().query(SnsAccountDB.PollingCycle.CONTENT_URI, null, null, null, null);
        try {
            // Assumes polling_cycle always holds a row; on an empty table getInt throws.
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("time"));
        } finally {
            c.close();
        }
    }

    /** What the SNS app's two Intents bind from now on. */
    public void bindSns(IBinder snsService, IBinder requester) {
        // Both Intents resolve to the same component; only the binder handed back differs.
        ComponentName snsName = new ComponentName("com.sec.android.app.sns", SnsService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ISnsService.class.getName()).setPackage("com.sec.android.app.sns"), snsName, snsService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ISnsRequester.class.getName()).setPackage("com.sec.android.app.sns"), snsName, requester);
    }

    /** A local binder of the interface whose calls go to the test's handler, on the caller's thread. */
    public static IBinder binder(Class<? extends IInterface> type, InvocationHandler calls) {
        // attachInterface makes queryLocalInterface return the proxy, so Stub.asInterface yields
        // it directly. Calls are not marshalled, and what the handler throws reaches the caller
        // unchanged.
        Binder binder = new Binder();
        binder.attachInterface((IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, calls),
                type.getName());
        return binder;
    }

    public static void idle() {
        // Runs only tasks due on the main looper now. Work on other threads, or delayed past the
        // current clock, is left alone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds the provider's authenticator service with ACTION_AUTHENTICATOR_INTENT. */
    public IAccountAuthenticator authenticator(int spType) {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        @SuppressWarnings("unchecked")
        Service authService = Robolectric.buildService((Class<Service>) AUTHENTICATORS[spType], intent).create().get();
        return IAccountAuthenticator.Stub.asInterface(authService.onBind(intent));
    }

    /** AccountManager's addAccount call to the provider's authenticator; its answer. */
    public Bundle addAccount(int spType, Bundle options) throws RemoteException {
        Answer answer = new Answer();
        authenticator(spType).addAccount(answer, SnsAccountType.ACCOUNT_TYPE[spType], null, null, options);
        // If the authenticator answers through a posted message, the looper must run before the
        // answer is read. result stays null if onResult was never called.
        idle();
        return answer.result;
    }

    /** AccountManager's getAccountRemovalAllowed call to an authenticator already bound. */
    public static Bundle removalAllowed(IAccountAuthenticator authenticator, Account account) throws RemoteException {
        Answer answer = new Answer();
        authenticator.getAccountRemovalAllowed(answer, account);
        // No idle here, so the answer must come within the call itself.
        return answer.result;
    }

    /** Creates, starts and resumes the activity that the Intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The Intent must name a component; an implicit Intent has none and this throws.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    static class Answer extends IAccountAuthenticatorResponse.Stub {
        Bundle result;

        public void onResult(Bundle value) {
            result = value;
        }

        public void onRequestContinued() {
        }

        public void onError(int errorCode, String message) {
            // Any error report fails the test at once instead of leaving result null.
            throw new AssertionError(errorCode + " " + message);
        }
    }
}
