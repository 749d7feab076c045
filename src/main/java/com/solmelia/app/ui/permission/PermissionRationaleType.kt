/*
 * Enumerates permission kinds a rationale dialog can explain; only APK installation exists.
 */
package com.solmelia.app.ui.permission

enum class PermissionRationaleType {
    InstallApk
}
