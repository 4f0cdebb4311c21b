/*
 * Wraps JSON as prefixed Base64 text for a QR payload, turns scanned text back into JSON, and
 * draws text as a black-on-white bitmap. For example, pack("{}") gives "CP1:e30=", and unpack
 * returns "{}".
 */
package cn.rensario.classpilot.util

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * JSON <-> 二维码文本：Base64 编码后加「CP1:」前缀。
 */
object Qr {

    private const val PREFIX = "CP1:"

    fun pack(json: String): String =
        PREFIX + Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** 识别并还原；非本应用格式返回 null。 */
    fun unpack(text: String): String? {
        val t = text.trim()
        // Surrounding whitespace is trimmed first, and text without the prefix is rejected.
        if (!t.startsWith(PREFIX)) return null
        // Invalid Base64 makes decode throw, and that is turned into null.
        return runCatching {
            String(Base64.decode(t.substring(PREFIX.length), Base64.NO_WRAP), Charsets.UTF_8)
        }.getOrNull()
    }

    fun bitmap(text: String, sizePx: Int = 720): Bitmap {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        // The size comes from the matrix, not from sizePx, because the encoder may return a larger
        // matrix.
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until m.height) for (x in 0 until m.width) {
            // One setPixel call per module position, so the default 720 size means 518,400 calls.
            bmp.setPixel(x, y, if (m.get(x, y)) Color.BLACK else Color.WHITE)
        }
        return bmp
    }
}
