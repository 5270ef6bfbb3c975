/*
 * Translates numeric request codes into positions in REQ_TYPE, so a readable name is found as
 * REQ_TYPE[getReqType(code)].
 */
package com.sec.android.app.snsaccount.type;

public class SnsAccountReqType {
    
    public static final String[] REQ_TYPE = {
        "Login", "Logout", "OAuth Credential Get", "Sync Contacts", "Sync Calendar"
    };
       
    // Maps an incoming request code to its index in REQ_TYPE, or -1 if unknown.
    public static int getReqType(int origReqType) {
        int reqType = -1;
        switch(origReqType) {
        case 2 :
            reqType = 0;
            break;
        case 3 :
            reqType = 1;
            break;
        case 27 :
            reqType = 2;
            break;
        case -3 :
            reqType = 3;
            break;
        case -2 :
            reqType = 4;
            break;
        }
        // Codes not listed leave -1, which is not a valid index, so check the result before
        // indexing. For example, code 27 gives 2, which is "OAuth Credential Get".
        return reqType;
    }
}
