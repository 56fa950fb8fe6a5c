/*
 * Runs process-wide setup at startup: an RxJava global error handler, then Firebase Analytics for
 * FirebaseEventAnalytics. It also holds state that other code in the process shares.
 */
package com.lordario.life.life_beer

import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.polidea.rxandroidble2.exceptions.BleException
import com.portsip.PortSipSdk
import io.flutter.app.FlutterApplication
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

class Application: FlutterApplication() {
    /**
     * Created on first access and then reused for the rest of the process, so every caller gets
     * the same PortSipSdk.
     */
    val mEngine: PortSipSdk by lazy {
        PortSipSdk()
    }
    var mConference: Boolean = false

    override fun onCreate() {
        super.onCreate()

        // Errors that RxJava cannot deliver to a subscriber end up here. Only those wrapping a
        // BleException are dropped; everything else is rethrown to the thread's uncaught-exception
        // handler.
        RxJavaPlugins.setErrorHandler { e ->
            if (e is UndeliverableException && e.cause is BleException) {
                // ignore undeliverable BleExceptions
            } else {
                // rethrow all others
                throw e
            }
        }

        initFirebaseAnalytics()
    }

    private fun initFirebaseAnalytics() {
        FirebaseEventAnalytics.setInstance(Firebase.analytics)
    }
}
