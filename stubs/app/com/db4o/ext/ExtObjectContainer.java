/*
 * Stand-in for db4o's extended container interface (com.db4o.ext.ExtObjectContainer): the member
 * DBHelper calls.
 */
package com.db4o.ext;

import com.db4o.ObjectContainer;

public interface ExtObjectContainer extends ObjectContainer {

    boolean isClosed();
}
