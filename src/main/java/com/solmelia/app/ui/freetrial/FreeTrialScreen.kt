/*
 * Renders the free-trial page. It collects FreeTrialViewModel state, sends one-off effects to the
 * login and route callbacks, and reloads the page on every lifecycle resume. state.phase picks the
 * body: a loader, a centred message for a closed channel or a disabled trial, or a scrolling
 * column with the preview image, the rules and the machine list. Starting a trial goes through a
 * remembered StartTrialAction. While state.connecting is true, each machine button is disabled and
 * a dim overlay covers the page.
 */
package com.solmelia.app.ui.freetrial

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.solmelia.app.data.remote.dto.FreeTrialMachine
import com.solmelia.app.ui.components.AppPageLoading
import com.solmelia.app.ui.components.MessageHost
import com.solmelia.app.ui.components.SubPageScaffold
import com.solmelia.app.ui.theme.brandBlue
import com.solmelia.app.ui.theme.inkText
import com.solmelia.app.ui.theme.subText
import com.solmelia.app.ui.theme.surfaceWhite
import com.solmelia.app.ui.util.resolveImageUrl

@Composable
fun FreeTrialScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onRoute: (String) -> Unit,
    viewModel: FreeTrialViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    MessageHost(viewModel)

    // rememberUpdatedState lets the long-running collector below always call the newest onLogin
    // and onRoute without restarting when the caller passes new lambdas.
    val currentOnLogin by rememberUpdatedState(onLogin)
    val currentOnRoute by rememberUpdatedState(onRoute)
    // Keyed on the view model alone, so the effect stream is collected once per view model and
    // cancelled when the screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect(FreeTrialEffectCollector({ currentOnLogin() }, { currentOnRoute(it) }))
    }
    // The view model has no init: the page info is loaded on every resume, so it also reloads after
    // returning from login or from the remote desktop.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the view model. If either changes, this effect is disposed
    // and runs again with a fresh observer for the new pair.
    DisposableEffect(lifecycleOwner, viewModel) {
        // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME straight
        // away, so the first load also happens on first composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The last expression of the DisposableEffect block is its dispose result, which runs when
        // the keys change or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Remembered per view model, so recompositions reuse the same action object inside each
    // machine row's onStart lambda.
    val onStartTrial = remember(viewModel) { StartTrialAction(viewModel) }

    // The scaffold title comes from state, so it follows whatever title the view model loaded.
    SubPageScaffold(title = state.title, onBack = onBack) { contentModifier ->
        Box(modifier = contentModifier, contentAlignment = Alignment.TopCenter) {
            // The phases come in pairs: ChannelClosed and Disabled share the message view, and
            // EmptyMachines and Ready share the content column.
            when (state.phase) {
                FreeTrialPagePhase.Loading -> AppPageLoading()

                FreeTrialPagePhase.ChannelClosed, FreeTrialPagePhase.Disabled -> {
                    Text(
                        text = state.message,
                        color = subText,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    )
                }

                // EmptyMachines still shows the preview image and the rules; only the machine card
                // switches to its empty content.
                FreeTrialPagePhase.EmptyMachines, FreeTrialPagePhase.Ready -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // When resolveImageUrl returns null, the image is dropped entirely and
                        // leaves no blank slot.
                        resolveImageUrl(state.previewImage)?.let { image ->
                            AsyncImage(
                                model = image,
                                contentDescription = null,
                                contentScale = ContentScale.FillWidth,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)),
                            )
                        }
                        // Blank rules hide the whole rules card, title included.
                        if (state.rules.isNotBlank()) {
                            FreeTrialCard(title = "试用规则") {
                                Text(state.rules, color = subText, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        FreeTrialCard(title = "可试用云电脑") {
                            if (state.machines.isEmpty()) {
                                ComposableSingletonsFreeTrialScreenKt.noMachinesContent(this)
                            } else {
                                // Each row gets enabled = !state.connecting, so once one trial
                                // starts, every button stays disabled until connecting clears.
                                state.machines.forEach { machine ->
                                    MachineRow(
                                        machine = machine,
                                        enabled = !state.connecting,
                                        onStart = { onStartTrial(machine) },
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Blocks the page while a trial session is being set up.
            if (state.connecting) {
                // This Box comes after the when in the same parent Box, so it is drawn on top. The
                // clickable with an empty handler swallows taps, so nothing under the 25% black
                // scrim can be pressed.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.25f))
                        .clickable(onClick = {}),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.clip(RoundedCornerShape(16.dp)).background(surfaceWhite)) {
                        ComposableSingletonsFreeTrialScreenKt.connectingContent()
                    }
                }
            }
        }
    }
}

/**
 * A white card with a 16dp rounded corner and a title, with 10dp between the title and each child.
 * Its content runs in ColumnScope, so callers can use column modifiers.
 */
@Composable
private fun FreeTrialCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceWhite)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = inkText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/**
 * A null or blank machine title falls back to 云电脑. The title takes the free width, so the button
 * stays at the right edge.
 */
@Composable
private fun MachineRow(machine: FreeTrialMachine, enabled: Boolean, onStart: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = machine.title?.takeIf { it.isNotBlank() } ?: "云电脑",
            color = inkText,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        Button(
            onClick = onStart,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
        ) {
            Text("试用")
        }
    }
}
