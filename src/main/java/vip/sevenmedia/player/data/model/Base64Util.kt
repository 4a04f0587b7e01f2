package vip.sevenmedia.player.data.model

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Base64

/** EPG texts come base64-encoded from most Xtream servers and plain from some. */
object Base64Util {
    private val base64 = Regex("^[A-Za-z0-9+/]+={0,2}$")

    /** The decoded text when [s] is base64 of readable UTF-8 text, else [s] as it is. */
    fun maybeDecode(s: String): String {
        val t = s.trim()
        if (t.isEmpty() || t.length % 4 != 0 || !base64.matches(t)) return s
        return try {
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(Base64.getDecoder().decode(t))).toString()
            if (text.any { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }) s else text
        } catch (_: IllegalArgumentException) {
            s
        } catch (_: CharacterCodingException) {
            s
        }
    }
}
