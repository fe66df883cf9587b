/*
 * Stand-in for Android's PdfDocument renderer, which Robolectric lacks (its natives do nothing and startPage
 * throws "document is closed!"). Registered in src/test/resources/robolectric.properties; legacy graphics mode.
 * It keeps the text lines drawn on each page and writes them as a real PDF (Courier, each line where it was
 * drawn), so that the text can be read back from the bytes.
 */
package stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlin.text.Charsets.ISO_8859_1
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<ShadowCanvas.TextHistoryEvent>>>()

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        pages += page.info to List(canvas.textHistoryCount) { canvas.getDrawnTextEvent(it) }
        reflector(PdfDocumentReflector::class.java, real).finishPage(page)
    }

    @Implementation protected fun nativeCreateDocument(): Long = 1
    @Implementation protected fun nativeClose(doc: Long) {}
    @Implementation protected fun nativeFinishPage(doc: Long) {}
    @Implementation protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write(pdf())

    /** Catalog, page tree, font, then a content stream and a page object for each page, and the xref table. */
    private fun pdf(): ByteArray {
        val objects = mutableListOf("<</Type/Catalog/Pages 2 0 R>>", "", "<</Type/Font/Subtype/Type1/BaseFont/Courier>>")
        val kids = pages.map { (info, lines) ->
            val text = lines.joinToString("") {
                val escaped = it.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${it.paint.textSize} Tf ${it.x} ${info.pageHeight - it.y} Td ($escaped) Tj ET\n"
            }
            objects += "<</Length ${text.toByteArray(ISO_8859_1).size}>>\nstream\n${text}endstream"
            objects += "<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${info.pageWidth} ${info.pageHeight}]" +
                "/Resources<</Font<</F1 3 0 R>>>>/Contents ${objects.size} 0 R>>"
            "${objects.size} 0 R"
        }
        objects[1] = "<</Type/Pages/Kids[${kids.joinToString(" ")}]/Count ${kids.size}>>"
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, o -> out.size().also { out.write("${i + 1} 0 obj\n$o\nendobj\n".toByteArray(ISO_8859_1)) } }
        val xref = out.size()
        out.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<</Size ${objects.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }

    @ForType(PdfDocument::class)
    interface PdfDocumentReflector {
        @Direct fun finishPage(page: PdfDocument.Page)
    }

    @ForType(Canvas::class)
    interface CanvasReflector {
        @Static fun nInitRaster(bitmapHandle: Long): Long
    }

    companion object {
        @JvmStatic @Implementation
        protected fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
            reflector(CanvasReflector::class.java).nInitRaster(0)   // a canvas that Robolectric's Canvas shadow knows
    }
}
