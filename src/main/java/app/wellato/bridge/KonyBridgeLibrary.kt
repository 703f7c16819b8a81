/*
 * Connects a JavaScript-facing library to FingerprintAuthManager by handling calls addressed by
 * API name. The namespace and log tag come from ReflectionNameBuilder, which combines characters
 * from XOR arithmetic on CharKeySource values. execute logs the call, sends it to one matching
 * manager method by name, logs again and returns that method's result. A shared flag decides
 * whether one of the routes starts authentication.
 */
package app.wellato.bridge

import com.konylabs.android.KonyApplication
import com.konylabs.libintf.JSLibrary
import com.konylabs.vm.LuaError

class KonyBridgeLibrary : JSLibrary() {
    /**
     * Built once per instance and reused by both log calls and by the LuaError raised for unknown
     * names.
     */
    private val logTag = ReflectionNameBuilder.buildFromTwo(
        "",
        (CharKeySourceGamma.gammaKey().toInt() xor 0x1311a31b).toChar(),
        (CharKeySourceAlpha.alphaKey().toInt() xor 0x4ef71d96).toChar()
    )

    /**
     * The flag sits in the companion, so changing it affects every instance of the library at
     * once.
     */
    companion object {
        // Selects which of the two implementations handles the calls
        var useNewEngine = true
    }

    /**
     * The name is rebuilt from the key sources on every call rather than stored.
     */
    override fun getNameSpace(): String {
        return ReflectionNameBuilder.buildFromTwo(
            "",
            (CharKeySourceBeta.betaKey().toInt() xor 0x8ddd970e.toInt()).toChar(),
            (CharKeySourceAlpha.alphaKey()
                .toInt() xor 0x4ef71d91).toChar()
        )
    }

    /**
     * The unchecked casts pass the params array as Array<Any?> and treat the manager's status
     * result as Array<Any>.
     */
    @Suppress("UNCHECKED_CAST")
    override fun execute(api: String, params: Array<out Any>): Array<Any>? {
        KonyApplication.getKonyLoggerInstance()
            .ь044C044C044C044Cь044Cь(
                1, logTag,
                ReflectionNameBuilder.buildFromThree(
                    "",
                    (CharKeySourceBeta.betaKey().toInt() xor 0x8ddd9788.toInt()).toChar(),
                    (CharKeySourceBeta.betaKey().toInt() xor 0x8ddd971f.toInt()).toChar(),
                    (CharKeySourceGamma.gammaKey().toInt() xor 0x1311a357).toChar()
                ) + api
            )

        // API names are matched by identity against the interned name
        val name = api.intern()
        // Each branch compares by reference (===), so a branch is taken only when the builder's
        // string is the same object as the interned name. Equal contents in a different object do
        // not match.
        val result: Array<Any>? = when {
            name === ReflectionNameBuilder.buildFromTwo(
                "",
                (CharKeySourceDelta.deltaKey()
                    .toInt() xor 0x5d60c673).toChar(),
                (CharKeySourceAlpha.alphaKey()
                    .toInt() xor 0x4ef71d94).toChar()
            ) -> FingerprintAuthManager.getAuthenticationStatus(params as Array<Any?>) as Array<Any>

            name === ReflectionNameBuilder.buildFromThree(
                "",
                (CharKeySourceAlpha.alphaKey()
                    .toInt() xor 0x4ef71d74).toChar(),
                (CharKeySourceGamma.gammaKey()
                    .toInt() xor 0x1311a3fd).toChar(),
                (CharKeySourceBeta.betaKey()
                    .toInt() xor 0x8ddd97bd.toInt()).toChar()
            ) -> {
                // Authentication is only started here, so this route returns null at once.
                FingerprintAuthManager.authenticate(params as Array<Any?>)
                null
            }

            name === ReflectionNameBuilder.buildFromThree(
                "",
                (CharKeySourceAlpha.alphaKey()
                    .toInt() xor 0x4ef71df0).toChar(),
                (CharKeySourceDelta.deltaKey()
                    .toInt() xor 0x5d60c60f).toChar(),
                (CharKeySourceBeta.betaKey()
                    .toInt() xor 0x8ddd97bf.toInt()).toChar()
            ) -> {
                FingerprintAuthManager.cancelAuthentication()
                null
            }

            // The availability result is wrapped in a one-element array so every result has the
            // same shape.
            name === ReflectionNameBuilder.buildFromTwo(
                "",
                (CharKeySourceAlpha.alphaKey()
                    .toInt() xor 0x4ef71d8e).toChar(),
                (CharKeySourceAlpha.alphaKey()
                    .toInt() xor 0x4ef71d95).toChar()
            ) -> arrayOf(FingerprintAuthManager.checkFeatureAvailability(params as Array<Any?>))

            name === ReflectionNameBuilder.buildFromTwo(
                "",
                (CharKeySourceDelta.deltaKey()
                    .toInt() xor 0x5d60c69f).toChar(),
                (CharKeySourceBeta.betaKey()
                    .toInt() xor 0x8ddd97b8.toInt()).toChar()
            ) -> {
                // When useNewEngine is false, this name does nothing. It returns null either way.
                if (useNewEngine) FingerprintAuthManager.authenticate(params as Array<Any?>)
                null
            }

            else -> {
                // The exception uses code 0 and puts the unknown api name at the end of the
                // message. Because it is thrown, the closing log line is never reached.
                throw LuaError(
                    0, logTag,
                    ReflectionNameBuilder.buildFromThree(
                        "",
                        (CharKeySourceBeta.betaKey()
                            .toInt() xor 0x8ddd97b4.toInt()).toChar(),
                        (CharKeySourceGamma.gammaKey()
                            .toInt() xor 0x1311a3ec).toChar(),
                        (CharKeySourceDelta.deltaKey().toInt() xor 0x5d60c6e1).toChar()
                    ) + api
                )
            }
        }
        // Logged only after a matched branch finishes.
        KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(
            1, logTag,
            ReflectionNameBuilder.buildFromTwo(
                "",
                (CharKeySourceDelta.deltaKey().toInt() xor 0x5d60c69d).toChar(),
                (CharKeySourceBeta.betaKey().toInt() xor 0x8ddd97ba.toInt()).toChar()
            )
        )
        // The result is null for the authenticate, cancel and flag-dependent routes.
        return result
    }
}
