/*
 * Stand-in for db4o's native query predicate (com.db4o.query.Predicate): ObjectContainer.query(Predicate)
 * returns the objects of the extent class for which match is true.
 */
package com.db4o.query;

import java.io.Serializable;

public abstract class Predicate<ExtentType> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<? extends ExtentType> mExtentType;

    public Predicate(Class<? extends ExtentType> extentType) {
        mExtentType = extentType;
    }

    public Class<? extends ExtentType> extentType() {
        return mExtentType;
    }

    public abstract boolean match(ExtentType candidate);
}
