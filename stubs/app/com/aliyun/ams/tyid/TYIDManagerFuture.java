/*
 * Stand-in for the device's cloud-account service library (com.aliyun.ams.tyid.TYIDManagerFuture): the
 * result of a request, a Bundle keyed by the TYIDConstants keys.
 */
package com.aliyun.ams.tyid;

import android.os.Bundle;

public class TYIDManagerFuture {

    private final Bundle mResult;

    TYIDManagerFuture(Bundle result) {
        mResult = result;
    }

    public Bundle getResult() throws TYIDException {
        return mResult;
    }
}
