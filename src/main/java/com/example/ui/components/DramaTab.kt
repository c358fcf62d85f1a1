/*
 * Defines the five tabs, each with a title and two icon variants, a filled one and an outlined
 * one, for callers to choose between.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Home as HomeOutlined
import androidx.compose.material.icons.outlined.LocalFireDepartment as LocalFireDepartmentOutlined
import androidx.compose.material.icons.outlined.Search as SearchOutlined
import androidx.compose.material.icons.outlined.VideoLibrary as VideoLibraryOutlined
import androidx.compose.ui.graphics.vector.ImageVector

enum class DramaTab(
    val title: String,
    val filledIcon: ImageVector,
    val outlinedIcon: ImageVector
) {
    /**
     * The outlined icons come through the aliased imports, which keep them apart from the filled
     * icons that share the same names.
     */
    INICIO("Inicio", Icons.Filled.Home, Icons.Outlined.HomeOutlined),
    DRAMA_VIBE("DramaVibe", Icons.Filled.LocalFireDepartment, Icons.Outlined.LocalFireDepartmentOutlined),
    /**
     * SHORTS uses the filled PlayArrow for both variants, so its icon looks the same whichever
     * variant a caller picks.
     */
    SHORTS("Shorts", Icons.Filled.PlayArrow, Icons.Filled.PlayArrow),
    BUSCAR("Buscar", Icons.Filled.Search, Icons.Outlined.SearchOutlined),
    MI_LISTA("Mi Lista", Icons.Filled.VideoLibrary, Icons.Outlined.VideoLibraryOutlined)
}
