/*
 * Static helpers that switch debug modes from entered credentials and classify service indices.
 * checkDebugkey compares the trimmed ID and password, ignoring case, against fixed pairs. A
 * provider-ID match notifies a content provider through sendDebugKey. An account-ID match stores a
 * preference flag through setDebugKey. Every match shows a toast and returns true.
 */
package com.sec.android.app.snsaccount.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public final class SnsAccountUtil {
    
    /**
     * Stores the flag under key_account in the private debug_key preferences. commit writes
     * synchronously, so the value is saved before the method returns.
     */
    public static void setDebugKey(final Context context, final boolean checkKey) {
        SharedPreferences debug = context.getSharedPreferences("debug_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor debugEdit = debug.edit();
        debugEdit.putBoolean("key_account", checkKey);
        debugEdit.commit();
    }

    public static void sendDebugKey(final Context context, final String path) {
        ContentValues cv = new ContentValues();
        Uri uri = Uri.parse("content://com.sec.android.app.provider.sns/debug/" + path);
        context.getContentResolver().update(uri, cv,"002c45129f2b78a6a509a7b1514d103d6fe3006b", null);                     
    }
    
    public static boolean checkDebugkey(final Context context, final String id, final String pwd) {
        String debugID_Provider = "provider.debug@debug.example";
        String debugID_Account = "account.debug@debug.example";
        String debugPW_ON = "*#767*33284*66#";
        String debugPW_OFF = "*#767*33284*633#";

        // id and pwd must not be null, or trim throws. A matching ID with any other password falls
        // through to return false.
        if(id.trim().equalsIgnoreCase(debugID_Provider)) {
            if(pwd.trim().equalsIgnoreCase(debugPW_ON)) {
                Toast.makeText(context, "SnsProvider DEBUG MODE ON!!", Toast.LENGTH_LONG).show();
                sendDebugKey(context, "on");
                return true;
            } else if(pwd.trim().equalsIgnoreCase(debugPW_OFF)) {
                Toast.makeText(context, "SnsProvider DEBUG MODE OFF!!", Toast.LENGTH_LONG).show();
                sendDebugKey(context, "off");
                return true;
            }
        } else if(id.trim().equalsIgnoreCase(debugID_Account)) {
            if(pwd.trim().equalsIgnoreCase(debugPW_ON)) {
                Log.e("SnsAccount", "checkDebugkey() : SnsAccount DEBUG MODE ON!!");
                Toast.makeText(context, "SnsAccount DEBUG MODE ON!!", Toast.LENGTH_LONG).show();
                setDebugKey(context, true);
                return true;
            } else if(pwd.trim().equalsIgnoreCase(debugPW_OFF)) {
                Log.e("SnsAccount", "checkDebugkey() : SnsAccount DEBUG MODE OFF!!");
                Toast.makeText(context, "SnsAccount DEBUG MODE OFF!!", Toast.LENGTH_LONG).show();
                setDebugKey(context, false);
                return true;
            }
        }

        return false;
    }
    
    // Sp types 12 through 14 use OAuth.
    public static boolean isOAuthSpType(final int spType) {
        // Tests membership in the inclusive range 12 to 14, so 13 returns true and 15 returns
        // false.
        for(int sp = 12; sp <= 14; sp++) {
            if(sp == spType) {
                return true;
            }
        }
        return false;
    }
}
