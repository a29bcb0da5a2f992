package jp.selmelor.base.db;

/**
 * The database file that backups carry; this app keeps no database, so a backup holds it only
 * when another edition made one.
 */
public final class Database {

    /**
     * This is only the file name. AppConstants prefixes "databases/" and also carries
     * "onoffmodule.db-journal".
     */
    public static final String DATABASE_NAME = "onoffmodule.db";
}
