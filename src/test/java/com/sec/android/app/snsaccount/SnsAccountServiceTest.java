/*
 * Checks SnsAccountService's request queue by posting requests straight to its Handler and
 * draining the main looper. The first test logs two users into the SNS app in turn. From inside
 * the first callback it records whether the second login had already happened. The second test
 * rebinds the SNS requester to a binder whose every call throws, then expects each queued request
 * to be answered with result false.
 */
package com.sec.android.app.snsaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;

import com.sec.android.app.sns.ISnsRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnsAccountServiceTest {

    @Test
    public void queuedRequestsGoOneAtATimeAndEachAnswerReachesItsOwnCallback() {
        final SnsHost host = new SnsHost();
        host.sns.addUser(2, "tw", "secret");
        host.sns.addUser(0, "fb@example.com", "secret");
        final List<Bundle> twitter = new ArrayList<Bundle>();
        final List<Bundle> facebook = new ArrayList<Bundle>();
        // One-element array so the anonymous callback can write to it. Its starting text is not
        // null, so a null afterwards proves the callback ran and found no Facebook login yet.
        final String[] facebookWhenTwitterAnswered = { "not answered" };
        Handler handler = host.service.getHandler();
        // Message what 0 carries a SnsAccountRequest. Both requests are queued before the looper
        // runs, so only the service's own ordering keeps them apart.
        handler.sendMessage(handler.obtainMessage(0, new SnsAccountRequest(2, 0, new String[] { "tw", "secret" },
                new SnsAccountRequest.ISnsAccountCallback() {
                    public void onResponse(Bundle data) {
                        twitter.add(data);
                        facebookWhenTwitterAnswered[0] = host.sns.getLoggedInUser(0);
                    }
                })));
        handler.sendMessage(handler.obtainMessage(0, new SnsAccountRequest(0, 0, new String[] { "fb@example.com", "secret" },
                new SnsAccountRequest.ISnsAccountCallback() {
                    public void onResponse(Bundle data) {
                        facebook.add(data);
                    }
                })));
        // Drains the main looper, where the requests, the SNS app's answers and the callbacks all
        // run.
        SnsHost.idle();

        assertEquals(1, twitter.size());
        assertTrue(twitter.get(0).getBoolean("result"));
        assertEquals("tw", host.sns.getLoggedInUser(2));
        // The second request had not reached the SNS app when the first was answered.
        assertNull(facebookWhenTwitterAnswered[0]);
        assertEquals(1, facebook.size());
        assertTrue(facebook.get(0).getBoolean("result"));
        assertEquals("fb@example.com", host.sns.getLoggedInUser(0));
    }

    @Test
    public void aRequestThatTheSnsAppCannotTakeIsAnsweredAsFailedAndTheNextOneGoes() {
        SnsHost host = new SnsHost();
        // Every call on this requester binder throws, so no request can reach the SNS app.
        host.bindSns(host.sns.service, SnsHost.binder(ISnsRequester.class, (proxy, method, args) -> {
            throw new DeadObjectException();
        }));
        // A fresh service is built after the rebinding, since host.service already holds its
        // binding to the working requester.
        SnsAccountService service = Robolectric.buildService(SnsAccountService.class).create().get();
        SnsHost.idle();
        final List<Bundle> answers = new ArrayList<Bundle>();
        SnsAccountRequest.ISnsAccountCallback callback = new SnsAccountRequest.ISnsAccountCallback() {
            public void onResponse(Bundle data) {
                answers.add(data);
            }
        };
        Handler handler = service.getHandler();
        // Neither request passes arguments. The second must still be sent after the first fails,
        // which the two answers below show.
        handler.sendMessage(handler.obtainMessage(0, new SnsAccountRequest(2, 1, null, callback)));
        handler.sendMessage(handler.obtainMessage(0, new SnsAccountRequest(0, 1, null, callback)));
        SnsHost.idle();

        assertEquals(2, answers.size());
        assertFalse(answers.get(0).getBoolean("result"));
        assertFalse(answers.get(1).getBoolean("result"));
    }
}
