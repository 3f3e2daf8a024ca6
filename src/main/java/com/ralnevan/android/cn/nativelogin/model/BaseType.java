/*
 * Marker interface with no members, for types in this model package.
 */
package com.ralnevan.android.cn.nativelogin.model;

public interface BaseType {
}
