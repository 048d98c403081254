/*
 * Callback receiving the failure status, invoked from a DictionaryCloudManager worker thread.
 */
package com.evrolia.intowords.external.cloud.dictionaryapi

import com.evrolia.intowords.external.cloud.ResponseType

interface DictionariesErrorListener {
    fun onDictionaryError(responseType: ResponseType)
}
