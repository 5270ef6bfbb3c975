/*
 * Manages the SQLite database snsAccountDB.db at schema version 3 through one shared instance. On
 * creation it builds sync_all_contacts_list, with one row per supported provider, and
 * polling_cycle, with one time row. Any version change drops both tables, which loses their stored
 * values, and rebuilds them. It then removes the periodic contact sync, and for provider 0 also
 * the calendar sync, of each listed provider that has exactly one account.
 */
package com.sec.android.app.snsaccount.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.sec.android.app.snsaccount.type.SnsAccountSpType;
import com.sec.android.app.snsaccount.type.SnsAccountType;

public class SnsAccountDBHelper extends SQLiteOpenHelper
{
    /**
     * The first context passed to getInstance is kept for the life of the process, and contexts
     * passed later are ignored.
     */
    private static SnsAccountDBHelper mInstance = null;

    private final String SNS_DB_PRIMARY_KEY_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
    private final String SNS_DB_SP_TYPE = "INTEGER";
    private final String SNS_DB_INTEGER_TYPE = "INTEGER";
    private Context mContext;
    /**
     * Never assigned in this class, so it holds the int default of 0 when it is written as the
     * first polling time.
     */
    private int initPollingCycle;

    private SnsAccountDBHelper(Context context)
    {
        super(context, "snsAccountDB.db", null, 3);
        mContext = context;
    }

    public static synchronized SnsAccountDBHelper getInstance(Context context)
    {
        if (null == mInstance)
        {
            mInstance = new SnsAccountDBHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS sync_all_contacts_list");
        db.execSQL("DROP TABLE IF EXISTS polling_cycle");    
        createTables(db);

        // The drop and rebuild above run even without a context; only the sync cleanup needs the
        // context for AccountManager.
        if (mContext != null)
        {
            Bundle bundle = new Bundle();
            int[] spList = SnsAccountSpType.LIST;
            Account[] account;
            
            for(int spType : spList)
            {
		        account = AccountManager.get(mContext).getAccountsByType(SnsAccountType.ACCOUNT_TYPE[spType]);
		        if(account.length==1){
		        	// Removal matches on extras as well as account and authority, so only a
		        	// periodic sync that was registered with empty extras is removed.
		        	ContentResolver.removePeriodicSync(account[0], ContactsContract.AUTHORITY, bundle);
		        	// calendar sync
		        	if(spType == 0){
		        		ContentResolver.removePeriodicSync(account[0], "com.android.calendar", bundle);
		        	}
		        	Log.i("SnsAccount","onUpgrade : removePeriodicSync spType :" + spType);
		        }	
            }
        }
    }

    public void createTables(SQLiteDatabase db)
    {
        // Everything up to endTransaction is committed only if setTransactionSuccessful is called
        // first.
        db.beginTransaction();
        String createSql = ("CREATE TABLE IF NOT EXISTS sync_all_contacts_list (_id " + 
                SNS_DB_PRIMARY_KEY_TYPE + "," + 
                "service_provider " + SNS_DB_SP_TYPE + ","
                + "sync " + SNS_DB_INTEGER_TYPE + "," + "UNIQUE(" + 
                "service_provider));");

        db.execSQL(createSql);
        ContentValues contentValues = new ContentValues();
        int[] supportedList = SnsAccountSpType.SUPPORTED_LIST;
        
        // Each row gets only its provider index, so its sync column stays null until the setup
        // screen writes a mode.
        for(int spType : supportedList){
            contentValues.put("service_provider", spType);
            db.insert("sync_all_contacts_list", null, contentValues);
            contentValues.clear();
        }
        
        String createSqlPollingCycle = ("CREATE TABLE IF NOT EXISTS polling_cycle (" + 
        		"_id " + SNS_DB_PRIMARY_KEY_TYPE + "," + 
        		"time " + SNS_DB_INTEGER_TYPE + 
        		");");
        db.execSQL(createSqlPollingCycle);
        
        Cursor cursor = db.query("polling_cycle", 
        		new String[] { "time" }, 
              null, null, null, null, null);
        
        // When a polling row already exists, the transaction ends without being marked successful.
        // That rolls back this call's inserts and leaves the database unchanged.
        if (cursor != null && cursor.getCount() > 0)
        {        	
        	cursor.close();
        	db.endTransaction();
        } else {
        	// Runs only on the first run, when the table is empty, and inserts exactly one time
        	// row.
        	contentValues.put("time", initPollingCycle);
        	db.insert("polling_cycle", null, contentValues);
        	contentValues.clear();

        	if (cursor != null)
        	{
        		cursor.close();
            }
        	db.setTransactionSuccessful();
        	db.endTransaction();
        }
    }
}
