package com.braledor.overlay

/** One video from a search results page. */
data class SearchCandidate(val title: String, val channel: String?, val url: String)
