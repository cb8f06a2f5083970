package online.selvovel.balab

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import online.selvovel.balab.data.Outcome

// Decodifica os bytes da captura em Bitmap; null se não forem uma imagem válida.
class ScreenshotDecoder(private val result: Outcome<ByteArray>) {
    /**
     * Result must be Outcome.Ok or ClassCastException; undecodable or empty bytes yield null.
     */
    fun decode(): Bitmap? =
        (result as Outcome.Ok).value.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}
