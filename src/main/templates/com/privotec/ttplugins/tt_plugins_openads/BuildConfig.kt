/*
 * VERSION_NAME is a compile-time constant, inlined where it is read.
 */
package com.privotec.ttplugins.tt_plugins_openads

/**
 * Build values, filled in from the pom when the sources are generated.
 */
object BuildConfig {
    const val VERSION_NAME = "${project.version}"
}
