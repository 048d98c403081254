package com.evrolia.intowords.external.data

/** One search hit: the word and the key its article is fetched with, filled by Gson. */
data class Search(val word: String, val key: String)
