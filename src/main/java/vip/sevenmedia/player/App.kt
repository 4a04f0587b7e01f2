/*
 * Builds the AppContainer at application start and exposes it statically, so callers need no
 * Context.
 */
package vip.sevenmedia.player

import android.app.Application

class App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        instance = this
    }

    companion object {
        lateinit var instance: App
            private set

        /**
         * Throws if read before onCreate has set instance, because lateinit is still unset.
         */
        val container get() = instance.container
    }
}
