// Stand-in for the app runtime's handle on a JavaScript function: the runtime calls it with the arguments.
package com.konylabs.vm

fun interface Function {
    fun execute(args: Array<Any?>): Array<Any?>?
}
