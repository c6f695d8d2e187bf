/*
 * Carries one transport object of unspecified type.
 */
package sender

class TransportSender(val transport: Any?)
