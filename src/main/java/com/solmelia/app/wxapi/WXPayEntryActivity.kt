/*
 * Passes each intent delivered to this activity to the pay handler alone, then closes the activity
 * without showing any layout.
 */
package com.solmelia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.solmelia.app.di.ServiceLocator

class WXPayEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServiceLocator.appPayManager.handleWechatIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that getIntent returns it.
        setIntent(intent)
        ServiceLocator.appPayManager.handleWechatIntent(intent)
        finish()
    }
}
