// Stand-in for a platform view of Flutter's engine, which no registry here serves: keeps the flag that h() sets.
package io.flutter.plugin.platform

class r_2 {
    @JvmField var flag: Boolean? = null

    fun h(value: Boolean) {
        flag = value
    }
}
