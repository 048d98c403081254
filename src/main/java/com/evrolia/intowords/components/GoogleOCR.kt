/*
 * Runs on-device text recognition from Firebase ML Kit on a bitmap and converts the result into
 * ordered OcrContent lists at block, line or word level. analyzeImage is asynchronous: the
 * recognized FirebaseVisionText arrives in the success callback, and the caller then passes it to
 * getSortedBlocks, getSortedLines or getSortedElements. Blocks and lines are ordered by
 * bounding-box top, then left, while words are first grouped into visual rows and then ordered
 * within each row. The last successful result is also kept in the result field.
 */
package com.evrolia.intowords.components

import android.content.Context
import android.graphics.Bitmap
import com.google.firebase.FirebaseApp
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer
import unnamed.OcrContent

class GoogleOCR(context: Context) {
    private val textRecognizer: FirebaseVisionTextRecognizer
    private var result: FirebaseVisionText? = null

    init {
        // FirebaseApp is initialized only when none exists for this context, so creating several
        // GoogleOCR instances does not initialize it twice.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
        textRecognizer = FirebaseVision.getInstance().onDeviceTextRecognizer
    }

    /**
     * Returns at once; the callbacks run later when the recognition task completes. A null
     * onFailure means errors are ignored.
     */
    fun analyzeImage(bitmap: Bitmap, onSuccess: (FirebaseVisionText) -> Unit, onFailure: ((Exception) -> Unit)?) {
        textRecognizer.processImage(FirebaseVisionImage.fromBitmap(bitmap))
            .addOnSuccessListener{ currentText ->
                result = currentText
                onSuccess(currentText)
            }.addOnFailureListener {
                onFailure?.invoke(it)
            }
    }

    fun getSortedBlocks(firebaseResult: FirebaseVisionText): List<OcrContent> {
        val textBlocks = firebaseResult.textBlocks
            .sortedWith(compareBy({it.boundingBox?.top}, {it.boundingBox?.left}))
        val returnList = ArrayList<OcrContent>()

        for (block in textBlocks) {
            val content = OcrContent()
            content.text = block.text
            // rect is assigned only when a bounding box exists; otherwise it keeps whatever value
            // OcrContent starts with.
            block.boundingBox?.let { content.rect = it }
            returnList.add(content)
        }
        return returnList
    }

    private fun getTextLines(firebaseResult: FirebaseVisionText): List<FirebaseVisionText.Line> {
        val returnList = ArrayList<FirebaseVisionText.Line>()
        val blocks = firebaseResult.textBlocks
        for (block in blocks) {
            for (line in block.lines) {
                returnList.add(line)
            }
        }
        return returnList
    }

    fun getSortedLines(firebaseResult: FirebaseVisionText): List<OcrContent> {
        // Lines from all blocks are flattened before sorting, so the order is global across blocks
        // rather than per block.
        val lines = getTextLines(firebaseResult).toMutableList()
            .sortedWith(compareBy({ it.boundingBox?.top}, { it.boundingBox?.left}))
        val returnList = ArrayList<OcrContent>()
        for (line in lines) {
            val content = OcrContent()
            content.text = line.text
            line.boundingBox?.let { content.rect = it }
            returnList.add(content)
        }
        return returnList
    }

    private fun getWords(firebaseResult: FirebaseVisionText): List<FirebaseVisionText.Element> {
        val returnList = ArrayList<FirebaseVisionText.Element>()
        val blocks = firebaseResult.textBlocks
        for (block in blocks) {
            for (sentence in block.lines) {
                for (word in sentence.elements) {
                    returnList.add(word)
                }
            }
        }
        return returnList
    }

    fun getSortedElements(firebaseResult: FirebaseVisionText): List<OcrContent> {
        // Words arrive in block, then line order here; sortElements regroups them by position.
        val elements = getWords(firebaseResult).toMutableList()

        val returnList = ArrayList<OcrContent>()
        for (element in elements) {
            val content = OcrContent()
            content.text = element.text
            element.boundingBox?.let{content.rect = it}
            returnList.add(content)
        }

        return sortElements(returnList)
    }

    /**
     * Each element joins the first existing row, in creation order, whose first element strictly
     * contains its vertical center. For example, if a row's anchor spans top 10 to bottom 30, a
     * word with centerY 20 joins it, while one with centerY 30 or 35 starts a new row. Rows are
     * compared only against their first element, so the anchor's height decides membership.
     */
    private fun sortElements(unsortedList: ArrayList<OcrContent>): ArrayList<OcrContent> {
        /* Group elements into lines: an element belongs to a line if its vertical center lies within the line's first element */
        val tempList = ArrayList<ArrayList<OcrContent>>()
        for (element in unsortedList) {
            if (tempList.isEmpty()) {
                tempList.add(ArrayList())
                tempList.first().add(element)
                continue
            }
            var found = false
            for (line in tempList) {
                if ((element.rect.centerY() < line[0].rect.bottom && line[0].rect.top < element.rect.centerY())) {
                    line.add(element)
                    found = true
                    break
                }
            }
            if (!found) {
                tempList.add(ArrayList())
                tempList.last().add(element)
            }
        }
        /* Sort lines top to bottom, then each line's elements left to right */
        if (tempList.size > 1) {
            // Rows are ordered by their anchor element's top, not by the row's highest element.
            tempList.sortBy { it[0].rect.top }
        }
        val returnList = ArrayList<OcrContent>()
        for (line in tempList) {
            if (line.size > 1) {
                // Within a row, words are ordered left to right by their left edge before being
                // appended to the flat result.
                line.sortBy { it.rect.left }
            }
            for (content in line) {
                returnList.add(content)
            }
        }
        return returnList
    }
}
