/*
 * Carries a user id, which SqlDatabase uses to scope queues, index entries and overlays.
 */
package users

class QueryKey(val uid: String)
