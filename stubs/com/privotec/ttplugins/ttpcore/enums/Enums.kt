/*
 * Stand-in for the core library that loads this plug-in (not served): the values the plug-in names.
 */
package com.privotec.ttplugins.ttpcore.enums

enum class AudienceMode {
    CHILDREN,
    MIXED_CHILDREN
}

enum class ConsentType {
    UNKNOWN,
    NE,
    PA,
    UA
}

enum class TTPMonetizationType {
    TTP_OPEN_ADS
}

enum class TTPsourceType {
    TTP_OPENADS,
    TTP_LOADING_SCREEN
}
