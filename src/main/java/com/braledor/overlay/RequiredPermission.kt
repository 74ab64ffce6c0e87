package com.braledor.overlay

/** The two user grants the overlay needs. */
enum class RequiredPermission { NOTIFICATION_ACCESS, DRAW_OVER_APPS }
