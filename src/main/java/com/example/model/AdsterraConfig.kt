/*
 * Groups ad settings in an immutable data class; every field has a default, so a no-argument
 * constructor works and copy() can override single values.
 */
package com.example.model

data class AdsterraConfig(
    val directLinkUrl: String = "https://www.profitablecpmrate.com/YOUR_DIRECT_LINK_ID",
    val bannerKey320x50: String = "adsterra_banner_320x50_slot",
    val bannerKey300x250: String = "adsterra_native_300x250_slot",
    val socialBarEnabled: Boolean = true,
    val isTestMode: Boolean = true,
    val adIntervalEpisodes: Int = 3,
    val totalImpressionsCount: Int = 124
)
