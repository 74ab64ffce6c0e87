/*
 * Checks whether a listener service appears in the colon-separated enabled-listeners string,
 * matching a full class name or a package-relative one; null or empty input gives false.
 */
package com.braledor.overlay

object NotificationAccess {
    fun isEnabled(
        enabledListeners: String?,
        packageName: String,
        serviceClassName: String,
    ): Boolean {
        if (enabledListeners.isNullOrEmpty()) return false
        return enabledListeners.split(':').any { entry ->
            // Entries are "package/service.class.Name" in the settings string.
            val parts = entry.split('/', limit = 2)
            val pkg = parts.getOrNull(0)
            val cls = parts.getOrNull(1)
            pkg == packageName &&
                cls != null &&
                (cls == serviceClassName ||
                    (cls.startsWith('.') && packageName + cls == serviceClassName))
        }
    }
}
