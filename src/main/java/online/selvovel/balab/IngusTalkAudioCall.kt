package online.selvovel.balab

import java.io.File

import online.selvovel.balab.data.IngusApi
import online.selvovel.balab.data.IngusReply
import online.selvovel.balab.data.Outcome

// Envia o arquivo de áudio ao IngusApi na sessão de chat atual.
class IngusTalkAudioCall(private val api: IngusApi, private val file: File, private val model: MainViewModel) {
    /**
     * chatSessionId is read when invoked, so a session changed after construction still applies to
     * this upload.
     */
    suspend operator fun invoke(): Outcome<IngusReply> = api.sendVoiceMemo(file, model.store.chatSessionId)
}
