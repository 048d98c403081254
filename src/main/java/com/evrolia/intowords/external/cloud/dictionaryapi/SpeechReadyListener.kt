/*
 * A callback that receives a speech link string once it is ready.
 */
package com.evrolia.intowords.external.cloud.dictionaryapi

interface SpeechReadyListener {
  fun onSpeechInfoReady(speechLink: String)
}
