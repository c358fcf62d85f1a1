/*
 * Carries a catalog sync's upserted dramas plus slug sets keyed by section.
 */
package com.example.data

import com.example.model.DramaSeries

data class CatalogSyncResult(
    val upsertedDramas: List<DramaSeries>,
    val authoritativeSlugsBySection: Map<String, Set<String>>
)
