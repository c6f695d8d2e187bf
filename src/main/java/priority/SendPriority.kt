/*
 * Two send priorities; DEFAULT is the one TransportHandle.Context starts with.
 */
package priority

enum class SendPriority { DEFAULT, HIGHEST }
