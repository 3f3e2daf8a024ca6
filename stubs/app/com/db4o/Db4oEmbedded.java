/*
 * Stand-in for db4o's embedded-database entry point (com.db4o.Db4oEmbedded): a small working replacement
 * of the members DBHelper calls. Objects are kept in the file at the given path (Java serialization of the
 * stored objects), so they survive a restart.
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

import java.io.IOException;

public class Db4oEmbedded {

    private Db4oEmbedded() {
    }

    public static EmbeddedConfiguration newConfiguration() {
        return new EmbeddedConfiguration();
    }

    /**
     * Opens the object file at path (created on the first commit if it does not exist yet) and returns
     * a container holding its committed objects.
     *
     * @throws IllegalStateException when the file exists but cannot be read
     */
    public static ObjectContainer openFile(EmbeddedConfiguration configuration, String databaseFileName) {
        try {
            return new FileObjectContainer(databaseFileName);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open " + databaseFileName, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot read " + databaseFileName, e);
        }
    }
}
