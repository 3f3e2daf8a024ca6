/*
 * Stand-in for the device's cloud-account service library (com.aliyun.ams.tyid.TYIDManagerCallback): the
 * callback a request may be given. The stand-in answers every request at once through its
 * TYIDManagerFuture, so it calls no callback.
 */
package com.aliyun.ams.tyid;

public interface TYIDManagerCallback {
}
