/*
 * Stand-in for db4o's query result (com.db4o.ObjectSet): a list of the objects found.
 */
package com.db4o;

import java.util.List;

public interface ObjectSet<Item> extends List<Item> {
}
