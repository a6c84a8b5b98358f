package com.example.waresponder

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command's host, not a test: Robolectric stands in for the phone and runs the real
 * MainActivity until Ctrl-C. The test command leaves it out; `mvn -B test -Dtest=AppHost` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun serve() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Painel em http://localhost:8080/ (Ctrl-C para parar)")
        Thread.currentThread().join()
    }
}
