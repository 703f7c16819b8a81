/*
 * Builds the API name strings the tests hand to KonyBridgeLibrary.execute. Each character is one
 * CharKeySource constant XOR a fixed mask, narrowed to a Char. ReflectionNameBuilder joins the
 * characters after an empty prefix and interns the result.
 */
package app.wellato.bridge

// The API names, from the same ReflectionNameBuilder calls that KonyBridgeLibrary.execute makes
val statusApi = ReflectionNameBuilder.buildFromTwo(
    "",
    (CharKeySourceDelta.deltaKey().toInt() xor 0x5d60c673).toChar(),
    (CharKeySourceAlpha.alphaKey().toInt() xor 0x4ef71d94).toChar()
)
/**
 * Masks above 0x7fffffff are Long literals in Kotlin, so .toInt() wraps them back to the Int that
 * xor needs; only the low 16 bits survive toChar().
 */
val authenticateApi = ReflectionNameBuilder.buildFromThree(
    "",
    (CharKeySourceAlpha.alphaKey().toInt() xor 0x4ef71d74).toChar(),
    (CharKeySourceGamma.gammaKey().toInt() xor 0x1311a3fd).toChar(),
    (CharKeySourceBeta.betaKey().toInt() xor 0x8ddd97bd.toInt()).toChar()
)
val cancelApi = ReflectionNameBuilder.buildFromThree(
    "",
    (CharKeySourceAlpha.alphaKey().toInt() xor 0x4ef71df0).toChar(),
    (CharKeySourceDelta.deltaKey().toInt() xor 0x5d60c60f).toChar(),
    (CharKeySourceBeta.betaKey().toInt() xor 0x8ddd97bf.toInt()).toChar()
)
/**
 * Both characters come from the same alpha constant, so only the two masks tell them apart.
 */
val featureApi = ReflectionNameBuilder.buildFromTwo(
    "",
    (CharKeySourceAlpha.alphaKey().toInt() xor 0x4ef71d8e).toChar(),
    (CharKeySourceAlpha.alphaKey().toInt() xor 0x4ef71d95).toChar()
)
val extendedApi = ReflectionNameBuilder.buildFromTwo(
    "",
    (CharKeySourceDelta.deltaKey().toInt() xor 0x5d60c69f).toChar(),
    (CharKeySourceBeta.betaKey().toInt() xor 0x8ddd97b8.toInt()).toChar()
)
