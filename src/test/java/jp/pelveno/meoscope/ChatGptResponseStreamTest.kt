/*
 * Checks readChatGptResponse on server-sent event streams built by hand. It must return the
 * completed response and rebuild an empty output from output_item.done events in index order. It
 * must hand failure events to the callback before throwing, and reject streams that never complete
 * or that carry an output index out of range.
 */
package jp.pelveno.meoscope

import java.io.BufferedReader
import java.io.StringReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ChatGptResponseStreamTest {
  private val events = mutableListOf<String>()

  /**
   * Wraps each payload as its own "event: x" block ended by a blank line. The last lambda records
   * the type of every event passed on, and the tests compare that list.
   */
  private fun read(vararg data: String): JSONObject = readChatGptResponse(
    BufferedReader(StringReader(data.joinToString("") { "event: x\ndata: $it\n\n" })), {}
  ) { events.add(it.getString("type")) }

  private fun done(index: Int, text: String) =
    """{"type":"response.output_item.done","output_index":$index,"item":{"text":"$text"}}"""

  @Test
  fun returnsTheCompletedResponseAndSkipsDoneAndEmptyEvents() {
    // The empty payload and [DONE] never reach the callback, so only response.completed is
    // recorded.
    val response = read("", """{"type":"response.completed","response":{"id":"r1","output":[{"text":"kept"}]}}""", "[DONE]")
    assertEquals("kept", response.getJSONArray("output").getJSONObject(0).getString("text"))
    assertEquals(listOf("response.completed"), events)
  }

  @Test
  fun rebuildsAnEmptyOutputFromTheFinishedItemsInIndexOrder() {
    // The items arrive as index 1 and then 0 but come out as first, second, so output_index sets
    // the order, not arrival.
    val response = read(done(1, "second"), done(0, "first"), """{"type":"response.completed","response":{"output":[]}}""")
    val output = response.getJSONArray("output")
    assertEquals(listOf("first", "second"), (0 until output.length()).map { output.getJSONObject(it).getString("text") })
  }

  @Test
  fun failuresArePassedOnAndThenThrown() {
    for (type in listOf("response.failed", "response.incomplete", "error")) {
      events.clear()
      val failure = assertThrows(IllegalStateException::class.java) { read("""{"type":"$type"}""") }
      assertEquals(listOf(type), events)
      assertEquals("ChatGPTの応答が完了しませんでした（$type）", failure.message)
    }
    // When response.error.code is present, the message names that code instead of the event type.
    val coded = assertThrows(IllegalStateException::class.java) {
      read("""{"type":"response.failed","response":{"error":{"code":"rate_limit_exceeded"}}}""")
    }
    assertEquals("ChatGPTの応答が完了しませんでした（rate_limit_exceeded）", coded.message)
  }

  @Test
  fun aStreamWithoutCompletionOrWithAnIndexOutOfRangeThrows() {
    assertThrows(IllegalStateException::class.java) { read(done(0, "only")) }
    for (index in listOf(-1, 2048)) {
      // Both -1 and 2048 fail argument checking (IllegalArgumentException), unlike a stream that
      // just ends, which gives IllegalStateException.
      assertThrows(IllegalArgumentException::class.java) { read(done(index, "x")) }
    }
  }
}
