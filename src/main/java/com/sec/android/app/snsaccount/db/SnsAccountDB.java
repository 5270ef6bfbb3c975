/*
 * Holds the content URIs of the snsaccount provider's two tables, sync_all_contacts_list and
 * polling_cycle. The sync setup screen appends "/" and a provider index to the first URI to update
 * a single row.
 */
package com.sec.android.app.snsaccount.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class SnsAccountDB
{
    public static final class SyncAllAccount implements BaseColumns
    {
        private SyncAllAccount(){}
        public static final Uri CONTENT_URI = Uri.parse("content://com.sec.android.app.provider.snsaccount/sync_all_contacts_list");
    }
    public static final class PollingCycle implements BaseColumns
    {
        private PollingCycle(){}
        public static final Uri CONTENT_URI = Uri.parse("content://com.sec.android.app.provider.snsaccount/polling_cycle");
    }
}
