// Stand-in for the app runtime's LuaNil: the value of an absent key or argument.
package com.konylabs.vm

class LuaNil private constructor() {
    companion object {
        @JvmField
        val nil = LuaNil()
    }
}
