/*
 * Separates matching dramas into those in the section and elsewhere.
 */
package com.example.data

import com.example.model.DramaSeries

data class SearchResult(
    val inSection: List<DramaSeries>,
    val inOtherSections: List<DramaSeries>
)
