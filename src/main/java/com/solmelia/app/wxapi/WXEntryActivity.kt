/*
 * Passes each intent delivered to this activity, at creation or on reuse, to the WeChat auth
 * handler and then the pay handler, then closes the activity.
 */
package com.solmelia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.solmelia.app.di.ServiceLocator

class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServiceLocator.wechatAuthManager.handleIntent(intent)
        ServiceLocator.appPayManager.handleWechatIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later reads of the activity's intent return this one.
        setIntent(intent)
        ServiceLocator.wechatAuthManager.handleIntent(intent)
        ServiceLocator.appPayManager.handleWechatIntent(intent)
        finish()
    }
}
