/*
 * Sets up process-wide state at app start: modern TLS on older Android first, then a crash
 * handler, then the native library path, the wallet bridge and the notification watch, each
 * wrapped so that its failure is swallowed.
 */
package app.jalvenex.aura

import android.app.Application
import app.jalvenex.aura.bridge.ApprovalQueue
import app.jalvenex.aura.identity.prepareNativeLibs
import java.io.File

/**
 * Application singleton. Holds one ApprovalQueue.
 */
class AuraApp : Application() {
    val queue: ApprovalQueue = ApprovalQueue()

    override fun onCreate() {
        super.onCreate()
        installModernTls()

        // Saves the stack trace of an uncaught exception to a file, then hands it on to the
        // previous handler.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { File(filesDir, "crash.txt").writeText(throwable.stackTraceToString()) }
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Lets JNA find the native aura_crypto library among the app's native libraries.
        runCatching { prepareNativeLibs(applicationInfo.nativeLibraryDir) }
        // Starts the Wallet Connect bridge; a failure here must not stop the app.
        runCatching { WalletConnectBridge.start(this) }
        // Arms the local notification watch; a failure here must not stop the app.
        runCatching { armarVigilia(this) }
    }
}
