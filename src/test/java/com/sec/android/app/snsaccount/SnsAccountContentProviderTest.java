/*
 * Tests the content provider behind SnsAccountDB. It holds one row per sp type under
 * SyncAllAccount/<sp> with a sync column, plus a polling-cycle row with a time column. The tests
 * check that updates return the number of rows changed and notify the row's URI only when a row
 * changed. They check that insert, delete and unknown URIs are refused. They also check that
 * opening a version 2 database file rebuilds it, resets the polling cycle to 0 and removes the
 * periodic contacts and calendar syncs.
 */
package com.sec.android.app.snsaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnsAccountContentProviderTest {
    private final SnsHost host = new SnsHost();
    private final ContentResolver resolver = host.app.getContentResolver();
    /**
     * The row for sp 0.
     */
    private final Uri facebook = Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/0");

    private static ContentValues values(String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    @Test
    public void syncStateAndPollingCycleReadBackAsWritten() {
        // Each update reports one row changed. 43200 seconds is 12 hours.
        assertEquals(1, resolver.update(facebook, values("sync", 3), null, null));
        assertEquals(1, resolver.update(SnsAccountDB.PollingCycle.CONTENT_URI, values("time", 43200), null, null));
        assertEquals(3, host.syncState(0));
        assertEquals(43200, host.pollingCycle());
        // The row for sp 1 was never written, so the host reports -1 for it.
        assertEquals(-1, host.syncState(1));
    }

    @Test
    public void aNewDatabaseHoldsARowPerSupportedProviderAndAPollingCycleOf0() {
        // Rows exist for sp 0 to 2; the query for sp 3 finds none.
        for (int sp = 0; sp <= 3; sp++) {
            Cursor c = resolver.query(Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/" + sp), null, null, null, null);
            assertEquals(sp < 3 ? 1 : 0, c.getCount());
            c.close();
        }
        assertEquals(0, host.pollingCycle());
    }

    @Test
    public void updatesAndTheirNotificationsFollowTheRows() {
        // The selection narrows the row's own match: no row has sync 5, so 0 rows change and
        // nothing is notified.
        assertEquals(0, resolver.update(facebook, values("sync", 2), "sync = 5", null));
        assertTrue(shadowOf(resolver).getNotifiedUris().isEmpty());
        // A new row's sync is null, so IS NULL matches and the row's URI is notified.
        assertEquals(1, resolver.update(facebook, values("sync", 2), "sync IS NULL", null));
        assertEquals(facebook, shadowOf(resolver).getNotifiedUris().get(0).uri);
        assertEquals(2, host.syncState(0));
        assertEquals(-1, host.syncState(1));
        // A single-row URI reports an item MIME type.
        assertEquals("vnd.android.cursor.item/vnd.com.sec.app.sns.syncallcontactslist", resolver.getType(facebook));
    }

    @Test
    public void insertDeleteAndUnknownUrisAreRefused() {
        // An extra path segment after the polling-cycle URI matches no known pattern.
        Uri unknown = Uri.parse(SnsAccountDB.PollingCycle.CONTENT_URI + "/update");
        Runnable[] refused = {
            () -> resolver.insert(facebook, values("sync", 1)),
            () -> resolver.delete(facebook, null, null),
            () -> resolver.update(unknown, values("time", 1), null, null),
            () -> resolver.query(unknown, null, null, null, null),
            () -> host.provider.getType(SnsAccountDB.PollingCycle.CONTENT_URI),
        };
        for (Runnable call : refused) {
            try {
                call.run();
                fail("accepted");
            } catch (UnsupportedOperationException | IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void upgradingAnOlderDatabaseRebuildsItAndRemovesPeriodicSyncs() {
        // An account with periodic syncs on both authorities, so the upgrade has something to
        // remove.
        Account account = new Account("fb@example.com", SnsAccountType.ACCOUNT_TYPE[0]);
        AccountManager.get(host.app).addAccountExplicitly(account, null, null);
        ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), 3600);
        ContentResolver.addPeriodicSync(account, "com.android.calendar", new Bundle(), 3600);
        // The old file is written with version 2 before the provider opens it, so the provider's
        // first open upgrades it.
        SQLiteDatabase old = host.app.openOrCreateDatabase("snsAccountDB.db", 0, null);
        old.execSQL("CREATE TABLE polling_cycle (_id INTEGER PRIMARY KEY, time INTEGER)");
        old.execSQL("INSERT INTO polling_cycle (time) VALUES (3600)");
        old.setVersion(2);
        old.close();

        // The old polling cycle of 3600 is gone: it reads 0, the sync row reads -1, and both
        // periodic syncs are removed.
        assertEquals(0, host.pollingCycle());
        assertEquals(-1, host.syncState(0));
        assertTrue(ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).isEmpty());
        assertTrue(ContentResolver.getPeriodicSyncs(account, "com.android.calendar").isEmpty());
    }
}
