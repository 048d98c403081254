package com.evrolia.intowords.external.data

/** One dictionary offered by the dictionary service, filled by Gson. */
data class Dict(val dictID: Int, val name: String, val lang1: String, val lang2: String)
