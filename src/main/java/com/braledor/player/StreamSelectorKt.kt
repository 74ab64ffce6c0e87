@file:JvmName("StreamSelectorKt")

package com.braledor.player

/**
 * The quality height of a stream: the leading digits of its label before the first
 * 'p' (e.g. "1440p60" gives 1440); otherwise the shorter side of the frame when both
 * sides are known, else the height.
 */
fun qualityOf(label: String?, width: Int, height: Int): Int =
    label?.substringBefore('p')?.toIntOrNull()
        ?: if (width > 0 && height > 0) minOf(width, height) else height
