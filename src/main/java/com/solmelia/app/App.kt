/*
 * Initializes the ServiceLocator with the Application once the process starts.
 */
package com.solmelia.app

import android.app.Application
import com.solmelia.app.di.ServiceLocator

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }
}
