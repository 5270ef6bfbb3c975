/*
 * Holds one request: its provider type, its request type, an ID assigned later, a mutable state,
 * optional string parameters and a callback for the result. Until they are set, the types and the
 * ID are -1 and the state is 0.
 */
package com.sec.android.app.snsaccount;

import android.os.Bundle;

public class SnsAccountRequest {
    private int mSpType = -1;
    private int mReqType = -1;
    private int mReqID = -1;
    private int mReqState = 0;
    private String[] mStrParam = null;
    private ISnsAccountCallback mResponse = null;

    public SnsAccountRequest(int spType, int reqType) {
        mSpType = spType;
        mReqType = reqType;
    }

    public SnsAccountRequest(int spType, int reqtype, String[] strParam, ISnsAccountCallback response) {
        mSpType = spType;
        mReqType = reqtype;

        if (strParam != null) {
	        mStrParam = new String[strParam.length];
	        // The array is copied so that later changes to the caller's array do not affect this
	        // request.
	        System.arraycopy(strParam, 0, mStrParam, 0, strParam.length);
        }
        mResponse = response;
    }

    public int getSpType() {
        return mSpType;
    }

    public int getReqType() {
        return mReqType;
    }

    public void setReqID(int reqID) {
        mReqID = reqID;
	}

    public int getReqState() {
		return mReqState;
	}
    public void setReqState(int reqState) {
    	mReqState = reqState;
	}
    public String getParameter(int i) {
    	// An index out of range, or a request built without parameters, gives null instead of an
    	// exception.
    	if (mStrParam != null && i > -1 && i < mStrParam.length) {
    		return mStrParam[i];
    	} else {
    		return null;
    	}
    }

    public ISnsAccountCallback getResponse() {
        return mResponse;
    }

    /**
     * Receives the request's result as a Bundle.
     */
    public interface ISnsAccountCallback {
        public void onResponse(Bundle data);
    }

}
