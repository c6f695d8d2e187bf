/*
 * Returns an enum constant's declaration index, counting from 0.
 */
package enums

object EnumOrdinals {
    fun indexOf(value: Enum<*>) = value.ordinal
}
