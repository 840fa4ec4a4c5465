/*
 * Builds an OpenHelper from a DatabaseConfiguration.
 */
package app.sqlite;

public interface OpenHelperFactory {
    OpenHelper create(DatabaseConfiguration configuration);
}
