/*
 * Callback receiving a fetched Article, invoked on DictionaryCloudManager's worker thread.
 */
package com.evrolia.intowords.external.cloud.dictionaryapi

import com.evrolia.intowords.external.data.Article

interface ArticleReadyListener {
    fun onArticleReady(article: Article)
}
