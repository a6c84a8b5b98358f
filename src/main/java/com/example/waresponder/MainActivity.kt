/*
 * Keeps a WebServer on port 8080 running for the activity's lifetime, starting it in onCreate and
 * stopping it in onDestroy.
 */
package com.example.waresponder

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {

    private var server: WebServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        server = WebServer(applicationContext, 8080).also { it.start() }
    }

    override fun onDestroy() {
        server?.stop()
        super.onDestroy()
    }
}
