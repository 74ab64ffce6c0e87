package com.braledor.overlay

import android.os.Build

// From API 30 the app's own listener detail screen is used; older releases fall back
// to the plain notification access list.
enum class NotificationSettingsScreen {
    LIST,
    DETAIL;

    companion object {
        fun forSdk(sdkInt: Int): NotificationSettingsScreen =
            if (sdkInt >= Build.VERSION_CODES.R) DETAIL else LIST
    }
}
