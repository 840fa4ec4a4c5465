package common;

/**
 * The migrations a DatabaseConfiguration carries.
 */
public class MigrationContainer {
}
