package app.wellato.bridge

object ReflectionNameBuilder {
    // Interned, so that callers can match names by identity
    fun buildFromTwo(prefix: String, first: Char, second: Char): String =
        (prefix + first + second).intern()

    fun buildFromThree(prefix: String, first: Char, second: Char, third: Char): String =
        (prefix + first + second + third).intern()
}
