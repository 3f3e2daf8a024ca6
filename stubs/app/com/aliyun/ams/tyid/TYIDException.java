/*
 * Stand-in for the device's cloud-account service library (com.aliyun.ams.tyid.TYIDException): what a
 * failed request of the service throws.
 */
package com.aliyun.ams.tyid;

public class TYIDException extends Exception {

    public TYIDException(String message) {
        super(message);
    }
}
