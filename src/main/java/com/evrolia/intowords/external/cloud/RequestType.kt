/*
 * Selects which endpoint call NetworkService.handleRequest builds.
 */
package com.evrolia.intowords.external.cloud

import java.io.Serializable

enum class RequestType: Serializable {
    DICTIONARYLIST,
    DICTIONARYSEARCH,
    DICTIONARYARTICLE,
    DICTIONARYSPEECH,
    WHO_AM_I
}
