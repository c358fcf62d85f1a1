/*
 * An empty DisposableEffectResult for effects that have nothing to release.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
