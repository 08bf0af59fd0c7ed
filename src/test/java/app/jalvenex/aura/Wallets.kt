package app.jalvenex.aura

import app.jalvenex.aura.identity.AuraIdentity
import app.jalvenex.aura.identity.importPrivateKey
import app.jalvenex.aura.vault.encryptSecrets
import org.robolectric.Robolectric
import org.web3j.crypto.Keys
import org.web3j.utils.Numeric

/** Open wallets for tests: a started MainActivity holding an identity, on the local chain if asked. */
object Wallets {
    const val PASSWORD = "prueba segura 1"

    fun open(identity: AuraIdentity, chain: Boolean = false): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.saveIdentity(identity.public, encryptSecrets(identity.secrets, PASSWORD), identity.secrets, 0)
        if (chain) {
            LocalChain.fund(identity.public.address)
            activity.runAction("settings.sync", LocalChain.sync)
        }
        return activity
    }

    /** A wallet with a fresh random key. */
    fun fresh(chain: Boolean = false): MainActivity =
        open(importPrivateKey(Numeric.toHexStringWithPrefixZeroPadded(Keys.createEcKeyPair().privateKey, 64), "hardhat"), chain)
}
