/*
 * Bundles the check-in popup state holders and the H5 opener into one no-argument callback. Each
 * call passes all of them, unchanged, to openCheckinActivity. The UI therefore holds a single
 * object rather than a lambda that captures nine values.
 */
package com.solmelia.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solmelia.app.data.local.SessionState
import com.solmelia.app.data.remote.dto.SitePopup

internal class CheckinPopupLauncher(
    private val context: Context,
    private val openActivityH5: (String) -> Unit,
    private val state: State<HomeUiState>,
    private val sessionState: State<SessionState>,
    private val checkinDismissedInSession: MutableState<Boolean>,
    private val showCheckinPopup: MutableState<Boolean>,
    private val checkinSkipToday: MutableState<Boolean>,
    private val popupQueue: MutableState<List<SitePopup?>?>,
    private val visiblePopup: MutableState<SitePopup?>,
) : () -> Unit {
    /**
     * The holders are passed by reference, not by value. openCheckinActivity therefore reads their
     * current values at call time, and any writes it makes to the dismissed, popup, skip-today,
     * queue or visible-popup state reach the caller's holders.
     */
    override fun invoke() {
        openCheckinActivity(
            context = context,
            openActivityH5 = openActivityH5,
            state = state,
            sessionState = sessionState,
            checkinDismissedInSession = checkinDismissedInSession,
            showCheckinPopup = showCheckinPopup,
            checkinSkipToday = checkinSkipToday,
            popupQueue = popupQueue,
            visiblePopup = visiblePopup,
        )
    }
}
