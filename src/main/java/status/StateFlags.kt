/*
 * Two mutable flags, both false at first, that the tests show blocking a refresh.
 */
package status

class StateFlags {
    var closed = false
    var finished = false
}
