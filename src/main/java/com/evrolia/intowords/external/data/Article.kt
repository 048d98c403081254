package com.evrolia.intowords.external.data

/** A dictionary article: its HTML (empty when the word was not found) and the word looked up. */
data class Article(val rawHTML: String, val word: String)
