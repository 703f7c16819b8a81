// Stand-in for the app runtime's JSLibrary: the runtime loads a native library of this type,
// reads its namespace and hands each JavaScript call of that namespace to execute().
package com.konylabs.libintf

abstract class JSLibrary {
    abstract fun getNameSpace(): String

    abstract fun execute(api: String, params: Array<out Any>): Array<Any>?
}
