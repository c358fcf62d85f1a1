/*
 * Bottom navigation bar with one item per DramaTab entry, in declaration order. The item equal to
 * currentTab shows as selected with its filled icon, and the rest use outlined icons.
 */
package com.example.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.ui.theme.DramaDarkBg

@Composable
fun DramaBottomNav(currentTab: DramaTab, onSelectTab: (DramaTab) -> Unit) {
    NavigationBar(containerColor = DramaDarkBg) {
        DramaTab.entries.forEach { tab ->
            val selected = tab == currentTab
            NavigationBarItem(
                selected = selected,
                onClick = { onSelectTab(tab) },
                // The label names the item, so the icon needs no description of its own.
                icon = { Icon(if (selected) tab.filledIcon else tab.outlinedIcon, contentDescription = null) },
                label = { Text(tab.title) }
            )
        }
    }
}
