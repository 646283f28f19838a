/*
 * Decodes URL-encoded UTF-8 text, returning the input unchanged on failure.
 */
package com.selrinia.vehicleqr

import java.net.URLDecoder

internal object URLDecoderCompat {
    fun decode(value: String): String = try { URLDecoder.decode(value, "UTF-8") } catch (_: Throwable) { value }
}
