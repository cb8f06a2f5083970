package online.selvovel.balab

import online.selvovel.balab.data.DesktopApi
import online.selvovel.balab.data.Outcome

// Busca a captura de tela do alvo pelo DesktopApi.
class DesktopScreenshotCall(
    private val desktop: DesktopApi,
    private val target: String
) {
    /**
     * Raw bytes come back undecoded; ScreenshotDecoder takes this Outcome and turns an Ok into a
     * Bitmap.
     */
    suspend operator fun invoke(): Outcome<ByteArray> = desktop.screenshot(target)
}
