/*
 * Binds one group so a no-argument click reports that group's id to onGroup.
 */
package com.solmelia.app.ui.screenwall

internal class GroupClickAction(
    private val onGroup: (Int) -> Unit,
    private val group: ScreenWallAddGroup,
) : () -> Unit {
    override fun invoke() {
        onGroup(group.id)
    }
}
