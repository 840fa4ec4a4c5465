/*
 * Settings handed to an OpenHelperFactory when a database helper is created: the context, database
 * name, migrations and two flags. Only context is null-checked; name and migrationContainer are
 * stored as given.
 */
package app.sqlite;

import android.content.Context;

import common.MigrationContainer;

import util.Preconditions;

public final class DatabaseConfiguration {
    public final boolean allowDataLoss;
    public final Context context;
    public final boolean multiInstance;
    public final MigrationContainer migrationContainer;
    public final String name;


    public DatabaseConfiguration(Context context, String name, MigrationContainer migrationContainer, boolean multiInstance, boolean allowDataLoss) {
        Preconditions.checkNotNull(context, "context");
        this.context = context;
        this.name = name;
        this.migrationContainer = migrationContainer;
        this.multiInstance = multiInstance;
        this.allowDataLoss = allowDataLoss;
    }
}
