/*
 * Stand-in for db4o's embedded configuration (com.db4o.config.EmbeddedConfiguration): DBHelper only
 * passes a fresh one to Db4oEmbedded.openFile, and the replacement has no settings to change.
 */
package com.db4o.config;

public class EmbeddedConfiguration {
}
