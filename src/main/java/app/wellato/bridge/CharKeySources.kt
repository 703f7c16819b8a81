/*
 * Four objects each return one fixed integer, which ApiNames mixes by XOR into name characters.
 */
package app.wellato.bridge

object CharKeySourceAlpha {
    fun alphaKey(): Int = 0x2d71
}

object CharKeySourceBeta {
    fun betaKey(): Int = 0x5c13
}

object CharKeySourceGamma {
    fun gammaKey(): Int = 0x3e94
}

object CharKeySourceDelta {
    fun deltaKey(): Int = 0x61b8
}
