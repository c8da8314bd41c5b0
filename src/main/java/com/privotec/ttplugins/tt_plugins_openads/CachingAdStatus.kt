/*
 * Three states only, with no data; ordinals follow declaration order.
 */
package com.privotec.ttplugins.tt_plugins_openads

/**
 * Caching state of the one app-open ad that TTPOpenAdsImpl holds.
 */
internal enum class CachingAdStatus {
    NotCached,
    Caching,
    Cached
}
