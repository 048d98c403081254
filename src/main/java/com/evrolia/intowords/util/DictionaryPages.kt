package com.evrolia.intowords.util

import android.content.Context
import android.text.TextUtils
import com.evrolia.intowords.R
import com.evrolia.intowords.external.data.Dict
import java.text.Collator

/**
 * Style sheet and script of the dictionary pages, in assets/dictionarysite. The links are relative
 * to the base URL the pages are loaded with.
 */
private const val DICTIONARY_SITE_LINKS =
    "<link rel=\"stylesheet\" href=\"dictionary.css\"><script src=\"dictionary.js\"></script>"

/**
 * Returns a new list in the order of the dictionary names, as the device's language sorts them.
 */
fun ArrayList<Dict>.sortDictionaries(): ArrayList<Dict> {
    val collator = Collator.getInstance()
    return ArrayList(sortedWith(Comparator { a, b -> collator.compare(a.name, b.name) }))
}

/**
 * The page shown when the selected dictionary has no article for the word.
 */
fun generateEmptySearchHtml(context: Context, word: String): String {
    return messagePage("empty",
        context.getString(R.string.dictionary_empty_search_title),
        context.getString(R.string.dictionary_empty_search_message, word))
}

fun generateErrorHtml(title: String, message: String): String {
    return messagePage("error", title, message)
}

private fun messagePage(kind: String, title: String, message: String): String {
    val htmlTitle = TextUtils.htmlEncode(title)
    return "<html><head><meta charset=\"utf-8\"><title>" + htmlTitle + "</title></head><body>" +
            "<div class=\"message " + kind + "\"><h1>" + htmlTitle + "</h1><p>" +
            TextUtils.htmlEncode(message) + "</p></div></body></html>"
}

/**
 * Links the dictionarysite style sheet and script into the page: at the end of its head, or in
 * front of a page that has no head.
 */
fun String.injectDictionaryPage(): String {
    val headEnd = indexOf("</head>", ignoreCase = true)
    if (headEnd == -1) {
        return DICTIONARY_SITE_LINKS + this
    }
    return substring(0, headEnd) + DICTIONARY_SITE_LINKS + substring(headEnd)
}
