/*
 * Top app bar that titles the screen with the current section in bold, in its accent colour. The
 * navigation icon toggles the sandwich menu, whose open state is held by the caller. The actions
 * are a Home shortcut and a Search button.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.DramaDarkBg

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DramaTopBar(
    currentSection: DramaSection,
    isSandwichMenuOpen: Boolean,
    onToggleSandwich: () -> Unit,
    onNavigateSection: (DramaSection) -> Unit,
    onOpenSearch: () -> Unit
) {
    TopAppBar(
        title = { Text(currentSection.title, color = currentSection.accentColor, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = onToggleSandwich) {
                // Icon and description both follow isSandwichMenuOpen, so the button is announced
                // as the action a tap will take: close when the menu is open, open it otherwise.
                Icon(
                    if (isSandwichMenuOpen) Icons.Default.Close else Icons.Default.Menu,
                    contentDescription = if (isSandwichMenuOpen) "Cerrar menú" else "Menú"
                )
            }
        },
        actions = {
            // Shortcut back to the home section from any other section
            if (currentSection != DramaSection.INICIO) {
                IconButton(onClick = { onNavigateSection(DramaSection.INICIO) }) {
                    Icon(Icons.Default.Home, contentDescription = "Volver a Inicio")
                }
            }
            IconButton(onClick = onOpenSearch) {
                // Search is shown in every section, after the Home shortcut when that is present.
                Icon(Icons.Default.Search, contentDescription = "Buscar")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = DramaDarkBg)
    )
}
