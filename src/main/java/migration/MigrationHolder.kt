/*
 * Carries the SqlDatabase that the overlay migration runs against.
 */
package migration

import persistence.SqlDatabase

class MigrationHolder(val database: SqlDatabase)
