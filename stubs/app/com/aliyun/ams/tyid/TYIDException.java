/*
 * Stand-in for the device's cloud-account service library (com.aliyun.ams.tyid.TYIDException): what a
 * failed request of the service throws (the stand-in's requests do not fail).
 */
package com.aliyun.ams.tyid;

public class TYIDException extends Exception {
}
