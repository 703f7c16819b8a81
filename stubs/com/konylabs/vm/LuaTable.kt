// Stand-in for the app runtime's LuaTable, a JavaScript array or object: a list part and a keyed part.
package com.konylabs.vm

class LuaTable {
    val list = ArrayList<Any?>()
    private val map = HashMap<Any, Any?>()

    fun getTable(key: Any): Any? = map[key] ?: LuaNil.nil

    fun setTable(key: Any, value: Any?) {
        map[key] = value
    }
}
