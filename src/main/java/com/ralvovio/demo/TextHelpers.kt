/*
 * Small text, image and network helpers used around the screens: empty and email checks, traffic
 * and duration formatting, flag and QR images, and this device's address. Flag URLs and the QR
 * content both come from ConnectSettings.baseUrl(), so changing the base URL changes both. Images
 * load through Glide with the default background on error.
 */
package com.ralvovio.demo

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ralvovio.connect.Line
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

object CharSequenceUtils {
    /**
     * A local part, an @, then a domain of at least two dot-separated labels; a domain with no dot
     * fails.
     */
    private val EMAIL = Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")

    fun isEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()

    fun isEmailFormat(text: CharSequence?): Boolean = text != null && EMAIL.matches(text)
}

object TrafficFormatter {
    /** Bytes as B, KB, MB, GB or TB with two decimals above bytes. */
    fun format(bytes: Long): String {
        var value = bytes.toDouble()
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var unit = 0
        // Example: 1536 divides once to 1.5 and prints 1.50 KB. The loop stops at TB, so larger
        // values show as many TB, and negative counts stay in B.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        // Below 1024 the raw count prints without decimals, as 512 B.
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.2f %s", value, units[unit])
    }

    /** Seconds as HH:mm:ss. */
    fun formatDuration(seconds: Long): String =
        String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}

object LineFlags {
    /** The flag image of a line, on the panel, named after the line. */
    fun flagUrl(line: Line): String = ConnectSettings.baseUrl() + "/flags/" + Uri.encode(line.name ?: "") + ".png"
}

object ImageLoader {
    fun load(context: Context?, imageView: ImageView, url: String?) {
        // A null context loads nothing and leaves the view as it was.
        if (context == null) return
        Glide.with(context).load(url).error(R.drawable.default_background).into(imageView)
    }
}

object QrContent {
    /** The panel's address, where a phone signs in. */
    fun content(): String = ConnectSettings.baseUrl()
}

object QrCodeGenerator {
    fun generate(content: String, size: Int): Bitmap {
        // The bitmap takes the matrix's own width and height rather than the requested size.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        // RGB_565 has no alpha and uses half the memory of ARGB_8888, which is enough for black
        // and white.
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}

object NetworkInfo {
    /**
     * Resources.getSystem gives the whole display's width in pixels, not a window's.
     */
    fun screenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /** This device's first non-loopback IPv4 address, or "" without one. */
    fun getHostAddress(): String =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: ""
}
