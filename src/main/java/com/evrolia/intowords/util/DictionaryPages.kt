package com.evrolia.intowords.util

import android.content.Context
import com.evrolia.intowords.external.data.Dict

// SKELETON: replaced by the dictionary issue.
fun ArrayList<Dict>.sortDictionaries(): ArrayList<Dict> = this

fun generateEmptySearchHtml(context: Context, word: String): String = ""

fun generateErrorHtml(title: String, message: String): String = ""

fun String.injectDictionaryPage(): String = this
