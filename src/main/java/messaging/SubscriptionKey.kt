/*
 * Wraps one SubscriptionState so it can be passed as a single key.
 */
package messaging

class SubscriptionKey(val state: SubscriptionState)
