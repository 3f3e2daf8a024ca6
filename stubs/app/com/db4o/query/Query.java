/*
 * Stand-in for db4o's query (com.db4o.query.Query): the members DBHelper calls.
 */
package com.db4o.query;

import com.db4o.ObjectSet;

public interface Query {

    /**
     * On the root query: a Class keeps objects of that class, any other object keeps the objects
     * matching it as an example (see ObjectContainer.queryByExample). On a descendant: keeps the objects
     * whose field equals the value.
     */
    Query constrain(Object constraint);

    /** The query node of the named field of the objects. */
    Query descend(String fieldName);

    /** Orders the result by this (descendant) field, smallest first; earlier orderings take precedence. */
    Query orderAscending();

    /** Orders the result by this (descendant) field, largest first; earlier orderings take precedence. */
    Query orderDescending();

    <T> ObjectSet<T> execute();
}
