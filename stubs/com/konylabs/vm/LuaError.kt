// Stand-in for the app runtime's LuaError, the error that a native call raises into JavaScript.
package com.konylabs.vm

class LuaError(code: Int, name: String, message: String) : RuntimeException(message)
