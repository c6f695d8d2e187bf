/*
 * Reaches a Buffer through an Engine; Callback kind 16 refreshes the buffer's counters along this
 * path.
 */
package flow

class WrapperHolder(val engine: Engine) {
    class Engine(val buffer: Buffer)
}
