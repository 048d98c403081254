/*
 * Callback receiving fetched dictionaries, invoked on DictionaryCloudManager's worker thread.
 */
package com.evrolia.intowords.external.cloud.dictionaryapi

import com.evrolia.intowords.external.data.Dict

interface DictionariesReadyListener {
    fun onDictionaryReady(dictionaryList: ArrayList<Dict>)
}
