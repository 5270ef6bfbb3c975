/*
 * Robolectric tests for removing an SNS account through the app's authenticator, while
 * SnsAccountService may or may not already be bound. In the first test, an allowed removal must
 * also log the provider's user out on the SNS side, and that happens asynchronously. The other two
 * tests replace the service binding with a binder of a SnsAccountService that was constructed but
 * never created. Removal is refused when the binding is in place before the question. When the
 * binding arrives after the question, removal is allowed and no app thread may die with an
 * uncaught exception.
 */
package com.sec.android.app.snsaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.content.Intent;

import com.sec.android.app.snsaccount.type.SnsAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorRemovalTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own host.
     */
    private final SnsHost host = new SnsHost();

    @Test
    public void removingAnAccountLogsItsProviderOutWhetherOrNotTheServiceIsBoundYet() throws Exception {
        // For sp 0 the question is asked before the looper runs, so the binding is still pending;
        // for 2 and 1 it is already in place.
        for (int sp : new int[] { 2, 0, 1 }) {
            host.sns.addUser(sp, "user" + sp, "secret");
            // Logs the user in first, so a logout has something to remove.
            host.sns.requester.authLogin(0, sp, "user" + sp, "secret");
            IAccountAuthenticator authenticator = host.authenticator(sp);
            if (sp != 0) {
                SnsHost.idle(); // SnsAccountService bound before AccountManager asks
            }
            Account account = new Account("user" + sp, SnsAccountType.ACCOUNT_TYPE[sp]);
            assertTrue(SnsHost.removalAllowed(authenticator, account).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
            // The logout is asynchronous, so the loop runs the looper every 10 ms until the user
            // is gone or 10 seconds have passed. Only then does the assertion judge.
            long end = System.currentTimeMillis() + 10000;
            while (host.sns.getLoggedInUser(sp) != null && System.currentTimeMillis() < end) {
                SnsHost.idle();
                Thread.sleep(10);
            }
            assertNull(host.sns.getLoggedInUser(sp));
        }
    }

    @Test
    public void removalIsRefusedWhenSnsAccountServiceHasNoHandler() throws Exception {
        Intent own = new Intent(host.app, SnsAccountService.class);
        // Binding SnsAccountService now yields a binder of an instance that never went through the
        // service lifecycle.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(own, own.getComponent(),
                new SnsAccountService().new SnsAccountBinder());
        IAccountAuthenticator authenticator = host.authenticator(1);
        // The binding is delivered before the question, so the authenticator sees that service and
        // the answer is false.
        SnsHost.idle();
        Account account = new Account("user", SnsAccountType.ACCOUNT_TYPE[1]);
        assertFalse(SnsHost.removalAllowed(authenticator, account).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void aRemovalWaitingForTheBindingDoesNotCrashWhenSnsAccountServiceHasNoHandler() throws Exception {
        Intent own = new Intent(host.app, SnsAccountService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(own, own.getComponent(),
                new SnsAccountService().new SnsAccountBinder());
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions uncaught on any thread are collected instead of ending the process. The
        // previous handler is restored in finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (int sp : new int[] { 0, 1, 2 }) {
                IAccountAuthenticator authenticator = host.authenticator(sp);
                Account account = new Account("user" + sp, SnsAccountType.ACCOUNT_TYPE[sp]);
                // Asked before the looper runs, so the binding is still pending and the answer is
                // true.
                assertTrue(SnsHost.removalAllowed(authenticator, account).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
                SnsHost.idle(); // the binding arrives after the question
                // Waits up to 10 seconds for each live thread whose class lies in the app's
                // package, so a crash on it is recorded before the final check.
                for (Thread waiting : Thread.getAllStackTraces().keySet()) {
                    if (waiting.getClass().getName().startsWith("com.sec.android.app.snsaccount.")) {
                        waiting.join(10000);
                    }
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing with an empty list makes a failure print every collected throwable.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
