/*
 * Carries the SqlDatabase whose stored documents ActionCallback prunes.
 */
package persistence

class GarbageCollector(val persistence: SqlDatabase)
