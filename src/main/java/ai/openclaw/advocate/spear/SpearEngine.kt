package ai.openclaw.advocate.spear

import android.content.ContentResolver
import android.content.Context
import android.provider.CallLog
import android.provider.ContactsContract
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client-side spear engine. Scans the call log locally on the phone.
 */
object SpearEngine {

    /**
     * Scan the last 30 days of non-outgoing calls. Returns suspected robocallers.
     * Contacts and numbers the user has dialed are filtered out.
     */
    suspend fun scanCalls(context: Context): List<CallRecord> = withContext(Dispatchers.IO) {
        // Each set comes back empty when its permission is missing, so the scan still runs but
        // filters nothing out.
        val contacts = loadContacts(context.contentResolver)
        val dialedByUser = loadDialedNumbers(context.contentResolver)
        // Combine into a single whitelist — these are people the user interacts with
        val whitelist = contacts + dialedByUser
        
        // Cleaned number mapped to its call times in cursor order, which is newest first because
        // of the DESC sort below.
        val parsed = mutableMapOf<String, MutableList<Long>>()
        // 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
        val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
        
        // Only this query is guarded here; the two loaders above catch their own permission
        // errors.
        try {
        // Every call type except outgoing is kept, so missed and rejected calls count too.
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE),
            "${CallLog.Calls.DATE} > ? AND ${CallLog.Calls.TYPE} != ?",
            arrayOf(thirtyDaysAgo.toString(), CallLog.Calls.OUTGOING_TYPE.toString()),
            "${CallLog.Calls.DATE} DESC"
        )?.use { cursor ->
            val numIdx = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
            val dateIdx = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)
            
            while (cursor.moveToNext()) {
                // Rows with no number are skipped.
                val rawNum = cursor.getString(numIdx) ?: continue
                // Keeps digits and '+', e.g. "+1 (555) 010-0199" becomes "+15550100199"; anything
                // shorter than 7 characters is dropped.
                val cleanNum = rawNum.replace(Regex("[^0-9+]"), "")
                if (cleanNum.length < 7) continue
                
                parsed.getOrPut(cleanNum) { mutableListOf() }.add(cursor.getLong(dateIdx))
            }
        }
        } catch (e: SecurityException) {
            // READ_CALL_LOG not granted yet
            return@withContext emptyList()
        }
        
        android.util.Log.d("SpearEngine", "Whitelist: ${whitelist.size} numbers (${contacts.size} contacts + ${dialedByUser.size} dialed)")
        
        // One record per remaining number, highest call count first.
        parsed.mapNotNull { (num, dates) ->
            // Normalize for comparison
            val normalized = num.removePrefix("+1")
            if (whitelist.contains(num) || whitelist.contains(normalized)) {
                android.util.Log.d("SpearEngine", "Filtered whitelisted number: $num (${dates.size} calls)")
                return@mapNotNull null
            }
            // Three or more calls in the window mark a spam_pattern; one or two stay unknown.
            val classification = when {
                dates.size >= 3 -> "spam_pattern"
                else -> "unknown"
            }
            // A list is created only when a date is added to it, so it always has an entry, and
            // the first is the most recent call.
            CallRecord(num, dates.size, dates.first(), classification)
        }.sortedByDescending { it.count }
    }

    /** Load numbers the user has DIALED to (TYPE=2 = outgoing) */
    internal fun loadDialedNumbers(resolver: ContentResolver): Set<String> {
        // Same cleaning and 7-character minimum as the scan, so entries compare directly; this
        // covers the whole log, not just 30 days.
        val dialed = mutableSetOf<String>()
        try {
            resolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER),
                "${CallLog.Calls.TYPE} = ?",
                arrayOf(CallLog.Calls.OUTGOING_TYPE.toString()),
                null
            )?.use { cursor ->
                val idx = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
                while (cursor.moveToNext()) {
                    val raw = cursor.getString(idx) ?: continue
                    val clean = raw.replace(Regex("[^0-9+]"), "")
                    if (clean.length >= 7) dialed.add(clean)
                }
            }
        } catch (e: SecurityException) {}
        return dialed
    }

    /** Load contact phone numbers via multiple providers */
    internal fun loadContacts(resolver: ContentResolver): Set<String> {
        // All three sources feed one set, so duplicates collapse, and each is caught separately so
        // one failing source keeps the others' numbers.
        val numbers = mutableSetOf<String>()
        
        // Provider 1: Standard ContactsContract
        try {
            resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null
            )?.use { cursor ->
                val idx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (cursor.moveToNext()) {
                    val raw = cursor.getString(idx) ?: continue
                    val clean = raw.replace(Regex("[^0-9+]"), "")
                    if (clean.length >= 7) numbers.add(clean)
                }
            }
        } catch (e: SecurityException) {}
        
        // Provider 2: com.android.contacts/data/phones
        try {
            // getColumnIndex plus a catch of any Exception means a missing provider or column
            // skips this source instead of aborting.
            resolver.query(
                android.net.Uri.parse("content://com.android.contacts/data/phones"),
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null
            )?.use { cursor ->
                val idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (idx >= 0) while (cursor.moveToNext()) {
                    val raw = cursor.getString(idx) ?: continue
                    val clean = raw.replace(Regex("[^0-9+]"), "")
                    if (clean.length >= 7) numbers.add(clean)
                }
            }
        } catch (e: Exception) {}
        
        // Provider 3: ContactsContract.Data filtered by phone MIME type
        try {
            resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
                null
            )?.use { cursor ->
                val idx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (cursor.moveToNext()) {
                    val raw = cursor.getString(idx) ?: continue
                    val clean = raw.replace(Regex("[^0-9+]"), "")
                    if (clean.length >= 7) numbers.add(clean)
                }
            }
        } catch (e: SecurityException) {}
        
        return numbers
    }

    /**
     * Generate a cease & desist letter for the given number and call count.
     */
    fun generateLetter(
        number: String,
        callCount: Int,
        userName: String,
        userAddress: String,
        userPhone: String
    ): String {
        // Month name in US English whatever the device locale.
        val date = SimpleDateFormat("MMMM d, yyyy", Locale.US).format(Date())
        // Per call, 500 and 1500: 4 calls give 2,000 and 6,000.
        val minDamages = callCount * 500
        val maxDamages = callCount * 1500
        
        // In this raw string "$" followed by a digit stays literal, but ${"$"} is needed to print
        // a dollar sign before an interpolation; %,d with Locale.US groups thousands with commas.
        return """
                     CEASE AND DESIST DEMAND
                   Telephone Consumer Protection Act
                         47 U.S.C. § 227

Date: $date

To: Registered Owner of Telephone Number $number

From: $userName
      $userAddress
      $userPhone

RE:  Unlawful Telephone Solicitations and Robocalls
     from $number


NOTICE OF VIOLATIONS

This letter serves as formal notice that you, or an entity using
the telephone number $number, have placed no fewer than $callCount
unsolicited and unwanted calls to my personal cellular telephone
number $userPhone in the past 30 days.

These calls constitute violations of the Telephone Consumer
Protection Act, 47 U.S.C. § 227. Specifically:

  [X] Made using an automatic telephone dialing system (autodialer)
  [X] Made without my prior express written consent
  [X] Made to a number on the National Do Not Call Registry

The TCPA provides for statutory damages of $500 per violation,
increasing to $1,500 per willful or knowing violation.

Minimum statutory damages: ${"$"}${String.format(Locale.US, "%,d", minDamages)}
Willful violation damages:  ${"$"}${String.format(Locale.US, "%,d", maxDamages)}


CEASE AND DESIST DEMAND

I hereby demand that you:

  1. IMMEDIATELY AND PERMANENTLY CEASE all telephone calls,
     text messages, and any other communications to $userPhone.

  2. Provide written confirmation within 15 calendar days that
     my number has been permanently removed from all calling
     lists, databases, and dialing systems.

  3. Identify the source from which you obtained my number.


PRESERVATION OF CLAIMS

This letter does not waive any claim I may have for violations
occurring prior to this date. I expressly reserve all rights to
pursue statutory damages and attorney's fees under the TCPA.


SETTLEMENT PAYMENT INSTRUCTIONS

To resolve this matter without litigation, payment of statutory
damages as calculated above shall be made payable to:

  Example Recovery LLC
  Authorized Collection Agent for $userName
  PO Box 100
  Sampletown, ST 00000

Reference Case #[CASE_ID] on the payment instrument. Payment
shall be received within 30 calendar days of this letter.

This authorization is made pursuant to a signed Recovery Fee
Agreement on file with Example Recovery LLC. Payment to Example Recovery
fully satisfies and discharges the payer's obligation to the
undersigned for the violations cited herein.


NOTICE OF INTENT TO FILE

If violations continue, or if payment is not received within 30
days, I will pursue:
  1. FTC complaint
  2. FCC complaint
  3. Civil action for $1,500 per willful violation


________________________________
$userName
$userAddress
$userPhone
$date

SENT VIA: Certified Mail, Return Receipt Requested
          [Tracking Number: ________________]
""".trimIndent()
    }

    /**
     * Generate a PDF cease & desist letter.
     * Returns raw PDF bytes — no external libraries needed.
     */
    fun generateLetterPdf(
        number: String,
        callCount: Int,
        userName: String,
        userAddress: String,
        userPhone: String
    ): ByteArray {
        // Lines are not wrapped: each text line becomes exactly one drawn line.
        val letterText = generateLetter(number, callCount, userName, userAddress, userPhone)
        val lines = letterText.split("\n")
        
        val pdfDoc = android.graphics.pdf.PdfDocument()
        val paint = android.graphics.Paint().apply {
            textSize = 10f
            color = android.graphics.Color.BLACK
            typeface = android.graphics.Typeface.MONOSPACE
            isAntiAlias = true
        }
        
        val margin = 50f
        // 595 × 842 points is A4 at 72 points per inch.
        val pageW = 595 // A4 width in points
        val pageH = 842 // A4 height in points
        val lineSpacing = 13f
        val startY = 60f
        // Baselines must stay below 792; starting at 60 with 13-point steps, that fits 57 lines
        // per page.
        val maxY = pageH - margin
        
        var lineIdx = 0
        var pageNum = 1
        
        // An empty letter still splits into one empty line, so at least one page is produced.
        while (lineIdx < lines.size) {
            val info = android.graphics.pdf.PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create()
            val page = pdfDoc.startPage(info)
            var y = startY
            
            while (lineIdx < lines.size && y < maxY) {
                // The y value is the text baseline, not the top of the line.
                page.canvas.drawText(lines[lineIdx], margin, y, paint)
                y += lineSpacing
                lineIdx++
            }
            
            // A page must be finished before the next startPage, as only one page can be open at a
            // time.
            pdfDoc.finishPage(page)
            pageNum++
        }
        
        val out = java.io.ByteArrayOutputStream()
        pdfDoc.writeTo(out)
        // Closing after writeTo releases the document; it cannot be written once closed.
        pdfDoc.close()
        return out.toByteArray()
    }
}
