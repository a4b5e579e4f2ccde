/*
 * Stores ChatGptClient's accounts, tokens and settings as one JSON document, always read and
 * replaced whole through AtomicFile. Both methods lock this instance, and read() can call write()
 * under the same lock, on its first call, to create the file.
 */
package jp.pelveno.meoscope

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The accounts, tokens and settings of ChatGptClient, kept as one JSON file in the app's private
 * storage.
 */
class ChatGptVault(context: Context) {
  private val file = AtomicFile(File(context.filesDir, "chatgpt-vault.json"))

  /** A fresh copy on each call; the first call stores a new vault with its own hostId. */
  @Synchronized
  fun read(): JSONObject {
    if (!file.baseFile.exists()) {
      write(JSONObject().put("accounts", JSONArray()).put("hostId", UUID.randomUUID().toString()))
    }
    return JSONObject(String(file.readFully(), Charsets.UTF_8))
  }

  @Synchronized
  fun write(json: JSONObject) {
    val out = file.startWrite()
    try {
      out.write(json.toString().toByteArray(Charsets.UTF_8))
      file.finishWrite(out)
    } catch (error: Exception) {
      // failWrite throws away the half-written data, so the previous vault stays readable, and the
      // error then goes on to the caller.
      file.failWrite(out)
      throw error
    }
  }
}
