/*
 * Draws rectangle outlines over an ImageView by painting into an offscreen ARGB bitmap shown as
 * that view's image, in three styles: a neutral outline for available areas, a tinted fill plus
 * outline for selected ones, and a different tint for the one being narrated. Each public draw
 * method first swaps in a blank bitmap through clearCanvas and then redraws every rect from the
 * full list, so each call yields a complete frame rather than adding to the previous one.
 * Membership in the selection lists is tested with contains and indexOf, which use Rect equality,
 * so rects match by coordinates.
 */
package com.evrolia.intowords.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.widget.ImageView

/**
 * Width and height size every bitmap this class creates, so both must be positive or
 * Bitmap.createBitmap throws.
 */
class DrawOnCanvas(private val width: Int, private val height: Int, private val view: ImageView, neutralColor: Int, selectionColor: Int, narrationColor: Int) {
    private var canvas = Canvas()
    private val neutralStroke = Paint()
    private val selectionStroke: Paint
    private val selectionFill: Paint
    private val narrationStroke: Paint
    private val narrationFill: Paint

    init {
        /* Setup a bitmap and canvas*/
        val secondBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(secondBitmap)
        view.setImageBitmap(secondBitmap)
        view.invalidate()

        /* Setup Paint settings. Fill styles are more transparent than stroke */
        neutralStroke.style = Paint.Style.STROKE
        neutralStroke.strokeWidth = 3f
        neutralStroke.color = neutralColor

        selectionFill = Paint()
        selectionFill.style = Paint.Style.FILL
        selectionFill.color = selectionColor
        // Alpha is set after the color so it overrides the color's own alpha: 63 of 255 gives
        // roughly a quarter-opaque fill, leaving the underlying image visible while the stroke
        // keeps full opacity.
        selectionFill.alpha = 63
        selectionStroke = Paint()
        selectionStroke.style = Paint.Style.STROKE
        selectionStroke.strokeWidth = 3f
        selectionStroke.color = selectionColor

        narrationFill = Paint()
        narrationFill.style = Paint.Style.FILL
        narrationFill.color = narrationColor
        // 85 of 255 makes the narration fill about one third opaque, a little denser than the
        // selection fill.
        narrationFill.alpha = 85
        narrationStroke = Paint()
        narrationStroke.style = Paint.Style.STROKE
        narrationStroke.strokeWidth = 3f
        narrationStroke.color = narrationColor

    }

    /**
     * A new bitmap replaces the old one instead of erasing it, and the canvas field is reassigned
     * so later drawSingleRect calls paint onto the bitmap the view now shows.
     */
    private fun clearCanvas() {
        val secondBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(secondBitmap)
        view.setImageBitmap(secondBitmap)
        view.invalidate()
    }

    fun drawAllRects(allRects: ArrayList<Rect>) {
        clearCanvas()
          for (rect in allRects) {
            this.drawSingleRect(rect, DrawReason.AVAILABLE)
        }
        view.invalidate()
    }

    enum class DrawReason {
        AVAILABLE, SELECTED, NARRATED
    }

    /**
     * The fill is drawn before the stroke so the opaque outline sits on top of the translucent
     * fill.
     */
    private fun drawSingleRect(rect: Rect, reason: DrawReason) {
        when (reason) {
            DrawReason.AVAILABLE -> {
                canvas.drawRect(rect, neutralStroke)
            }

            DrawReason.SELECTED -> {
                canvas.drawRect(rect, selectionFill)
                canvas.drawRect(rect, selectionStroke)
            }
            DrawReason.NARRATED -> {
                canvas.drawRect(rect, narrationFill)
                canvas.drawRect(rect, narrationStroke)
            }
        }
        view.invalidate()
    }

    fun drawSelectedRects(allRects: ArrayList<Rect>, selectedRects: List<Rect>) {
        clearCanvas()
        for (rect in allRects) {
            // contains compares by Rect.equals, so a rect counts as selected when its coordinates
            // match, not only when it is the same object.
            if (selectedRects.contains(rect))
                this.drawSingleRect(rect, DrawReason.SELECTED)
             else
                this.drawSingleRect(rect, DrawReason.AVAILABLE)
        }
    }

    fun drawARectForNarration(allRects: List<Rect>, chosenRects: List<Rect>, index: Int) {
        clearCanvas()
        for (rect in allRects) {
            if (chosenRects.contains(rect)) {
                // indexOf returns the first equal rect, so with chosenRects [A, B, C] and index 1,
                // B is drawn narrated and A and C selected; an index outside the list leaves every
                // chosen rect drawn as selected.
                if (chosenRects.indexOf(rect) == index) {
                    this.drawSingleRect(rect, DrawReason.NARRATED)
                } else {
                    this.drawSingleRect(rect, DrawReason.SELECTED)
                }
            } else
                this.drawSingleRect(rect, DrawReason.AVAILABLE)
        }
    }
}
