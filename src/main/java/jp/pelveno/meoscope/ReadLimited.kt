package jp.pelveno.meoscope

import java.io.InputStream

/**
 * Reads at most limit + 1 bytes, so a caller sees a body longer than limit by its size.
 */
fun InputStream.readLimited(limit: Int): ByteArray = readNBytes(limit + 1)
