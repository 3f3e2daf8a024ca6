/*
 * Stand-in for db4o's object container (com.db4o.ObjectContainer): the members DBHelper calls.
 */
package com.db4o;

import com.db4o.ext.ExtObjectContainer;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

public interface ObjectContainer {

    /** Stores a new object, or marks an object this container already holds (same instance) as updated. */
    void store(Object obj);

    /** Removes the object (the same instance this container returned or stored). */
    void delete(Object obj);

    /** Writes the current objects to the file; they are the state a rollback returns to. */
    void commit();

    /** Returns the set of objects to the last committed state. */
    void rollback();

    /** Commits what is pending and closes the container; true if it was open. */
    boolean close();

    ExtObjectContainer ext();

    /** All objects of the class (and its subclasses). */
    <T> ObjectSet<T> query(Class<T> clazz);

    /** All objects that the predicate matches among those of its extent class. */
    <T> ObjectSet<T> query(Predicate<T> predicate);

    /**
     * The objects of the template's class whose fields equal each field of the template that is not at
     * its default value (null, 0, false); a Class template gives all objects of that class, null gives all.
     */
    <T> ObjectSet<T> queryByExample(Object template);

    /** A new query over all objects of this container. */
    Query query();
}
