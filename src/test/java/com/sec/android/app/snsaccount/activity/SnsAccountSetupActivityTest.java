/*
 * Robolectric tests for two setup screens: the interval list of SnsAccountSetupActivity and the
 * done button of SnsAccountSyncSetupActivity. Each test opens a screen through SnsHost and clicks
 * items or buttons. It then checks the interval and sync state SnsHost reports, the periodic syncs
 * and sync flags the ContentResolver holds, and the next activity started. Tests that need an
 * account register the Facebook-type one explicitly first.
 */
package com.sec.android.app.snsaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsHost;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnsAccountSetupActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own host.
     */
    private final SnsHost host = new SnsHost();
    private final Account facebook = new Account("fb@example.com", SnsAccountType.ACCOUNT_TYPE[0]);

    /** The screen stores the interval and schedules the syncs on a thread of its own. */
    private void await(int seconds, long calendarPeriod) throws InterruptedException {
        // Polls for at most ten seconds, every 20 ms, until both the stored cycle and the calendar
        // period match.
        long end = System.currentTimeMillis() + 10000;
        while ((host.pollingCycle() != seconds
                || period(facebook, "com.android.calendar") != calendarPeriod)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Only the cycle is asserted here; callers assert the periods themselves.
        assertEquals(seconds, host.pollingCycle());
    }

    private static long period(Account account, String authority) {
        // Yields 0 when no periodic sync exists, so an expected 0 means none is scheduled.
        return ContentResolver.getPeriodicSyncs(account, authority).isEmpty() ? 0
                : ContentResolver.getPeriodicSyncs(account, authority).get(0).period;
    }

    @Test
    public void intervalChosenAloneIsStoredAndScheduledForEachSingleAccount() throws Exception {
        AccountManager.get(host.app).addAccountExplicitly(facebook, null, null);
        SnsAccountSetupActivity screen = SnsHost.open(new Intent(host.app, SnsAccountSetupActivity.class));
        ListView list = screen.getListView();
        // Five intervals are offered, the first is checked, and the next area stays hidden when no
        // ServiceProvider extra is given.
        assertEquals(5, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals(View.GONE, screen.findViewById(R.id.next_area).getVisibility());

        // Position 2 is stored as 21600 seconds, which is six hours, both as the cycle and as each
        // authority's period.
        shadowOf(list).performItemClick(2);
        await(21600, 21600);
        assertTrue(screen.isFinishing());
        assertEquals(21600, period(facebook, ContactsContract.AUTHORITY));
        assertEquals(21600, period(facebook, "com.android.calendar"));

        // Reopening checks the stored choice again.
        screen = SnsHost.open(new Intent(host.app, SnsAccountSetupActivity.class));
        assertEquals(2, screen.getListView().getCheckedItemPosition());
        // Position 0 stores 0 and leaves no periodic sync for either authority.
        shadowOf(screen.getListView()).performItemClick(0);
        await(0, 0);
        assertEquals(0, period(facebook, ContactsContract.AUTHORITY));
        assertEquals(0, period(facebook, "com.android.calendar"));
    }

    @Test
    public void nextWhileAddingStoresTheCheckedIntervalAndOpensSyncOptions() throws Exception {
        // With a ServiceProvider extra, a click does not finish the screen; the Next button
        // applies the choice.
        SnsAccountSetupActivity screen = SnsHost.open(
                new Intent(host.app, SnsAccountSetupActivity.class).putExtra("ServiceProvider", 2));
        shadowOf(screen.getListView()).performItemClick(4);
        assertTrue(!screen.isFinishing());
        screen.findViewById(R.id.next_button).performClick();
        // Position 4 gives 86400 seconds; the calendar period stays 0 because this test adds no
        // account.
        await(86400, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SnsAccountSyncSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("ServiceProvider", -1));
    }

    @Test
    public void doneAppliesTheSyncOptionsToTheOneAccount() throws Exception {
        AccountManager.get(host.app).addAccountExplicitly(facebook, null, null);
        Intent intent = new Intent(host.app, SnsAccountSyncSetupActivity.class).putExtra("ServiceProvider", 0);
        SnsAccountSyncSetupActivity screen = SnsHost.open(intent);
        assertEquals("Facebook", screen.getTitle().toString());
        // Even with this box unchecked, done leaves contacts syncable and both authorities syncing
        // automatically.
        screen.mAllSyncCheckBox.setChecked(false);
        screen.findViewById(R.id.done_button).performClick();

        // The first done sets state 1 and starts the friends request for provider 0.
        assertEquals(1, host.syncState(0));
        assertEquals(1, ContentResolver.getIsSyncable(facebook, ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(facebook, ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(facebook, "com.android.calendar"));
        Intent friends = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.sec.android.contacts.action.GET_FRIENDS", friends.getAction());
        assertEquals(0, friends.getIntExtra("service_provider", -1));
        assertTrue(screen.isFinishing());

        // A second done with the same intent moves the state to 3 and starts nothing.
        screen = SnsHost.open(intent);
        screen.findViewById(R.id.done_button).performClick();
        assertEquals(3, host.syncState(0));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void doneWithoutAnAccountOnlyCloses() throws Exception {
        // Provider 1 has no account, so done closes without starting anything and the state stays
        // -1.
        SnsAccountSyncSetupActivity screen = SnsHost.open(
                new Intent(host.app, SnsAccountSyncSetupActivity.class).putExtra("ServiceProvider", 1));
        screen.mAllSyncCheckBox.setChecked(false);
        screen.findViewById(R.id.done_button).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(-1, host.syncState(1));
    }
}
