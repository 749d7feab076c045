/*
 * Composable taking a rationale type and modifier; its body emits nothing.
 */
package com.solmelia.app.ui.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun PermissionPurposeOverlay(
    type: PermissionRationaleType,
    modifier: Modifier = Modifier
) = Unit
