/*
 * Reads a server-sent event stream. Data lines are joined into one event, and a blank line
 * dispatches it. Each event is passed to the callback, finished output items are gathered by
 * index, and failure events throw. The completed response is returned, with its output filled in
 * from the gathered items when the server sent none.
 */
package jp.pelveno.meoscope

import java.io.BufferedReader
import org.json.JSONArray
import org.json.JSONObject

fun readChatGptResponse(
  reader: BufferedReader,
  checkActive: () -> Unit,
  event: (JSONObject) -> Unit
): JSONObject {
  var completed: JSONObject? = null
  // Sorted by output_index, so items come back in index order, and a repeated index keeps the last
  // item.
  val indexedOutputs = sortedMapOf<Int, JSONObject>()
  var pendingData = StringBuilder()
  fun accept(data: String) {
    // Empty events and the "[DONE]" marker are ignored.
    if (data.isEmpty() || data == "[DONE]") return
    val parsed = JSONObject(data)
    val type = parsed.optString("type")
    event(parsed)
    if (type == "response.output_item.done") {
      val index = parsed.getInt("output_index")
      require(index in 0 until 2048) { "AIの出力件数が上限を超えています" }
      indexedOutputs[index] = parsed.getJSONObject("item")
    }
    if (type == "response.completed") completed = parsed.getJSONObject("response")
    if (type in setOf("response.failed", "response.incomplete", "error")) {
      val code = parsed.optJSONObject("response")?.optJSONObject("error")?.optString("code")
      throw IllegalStateException("ChatGPTの応答が完了しませんでした（${code ?: type}）")
    }
  }
  while (true) {
    // Checked before every read, so cancellation can throw between lines.
    checkActive()
    val line = reader.readLine() ?: break
    // Limits are checked before appending, so pendingData can exceed its limit by up to one line.
    require(line.length <= 1_000_000 && pendingData.length <= 8_000_000) { "AIの応答が上限を超えています" }
    if (line.isEmpty()) {
      accept(pendingData.toString())
      pendingData = StringBuilder()
    } else if (line.startsWith("data:")) {
      // Several data lines in one event are joined with newlines.
      if (pendingData.isNotEmpty()) pendingData.append('\n')
      pendingData.append(line.removePrefix("data:").trimStart())
    }
  }
  // Flushes a final event that had no trailing blank line.
  accept(pendingData.toString())
  val response = completed ?: throw IllegalStateException("ChatGPTとの通信が完了前に切断されました")
  // For example, if the completed response has no output array but items 0 and 2 arrived, output
  // becomes those two items in that order.
  if ((response.optJSONArray("output")?.length() ?: 0) == 0) {
    response.put("output", JSONArray(indexedOutputs.values.toList()))
  }
  return response
}
