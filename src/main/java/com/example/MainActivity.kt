/*
 * Entry activity: it prepares DramaRepository with this context and plays the startup sound. It
 * then shows DramaApp in a dark Material 3 theme whose background and surface are both
 * DramaDarkBg.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.example.data.DramaRepository
import com.example.ui.DramaApp
import com.example.ui.theme.DramaDarkBg
import com.example.util.SoundEffectManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the repository is set up before DramaApp first composes.
        DramaRepository.initializeWithContext(this)
        SoundEffectManager.playStartupSound(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(background = DramaDarkBg, surface = DramaDarkBg)) {
                DramaApp()
            }
        }
    }
}
