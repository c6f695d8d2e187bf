/*
 * Tag that enqueueAfterDelay stores in each ScheduledTaskHolder it creates.
 */
package app.task

enum class JobKind { INDEX_BACKFILL, GARBAGE_COLLECTION }
