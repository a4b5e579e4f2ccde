/*
 * Tests report history through MeoscopeLocal: saving, listing, loading and deleting; refusal of
 * ids that are not lower-case and of reports missing a field; and exportFile, which opens a
 * create-document picker and writes the text into the chosen document or reports that nothing was
 * saved.
 */
package jp.pelveno.meoscope

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoServiceWorkers::class, RecordingWebView::class])
class LocalHistoryTest {
  private val app = BridgeHarness()
  private val older = "1b4e28ba-2fa1-41d2-883f-0016d3cca427"
  private val newer = "6fa459ea-ee8a-4ca4-894e-db77e160355e"

  /**
   * The smallest report accepted here; dropping insights makes it invalid.
   */
  private fun report(id: String, createdAt: String) = JSONObject().put("version", 1).put("id", id)
    .put("createdAt", createdAt).put("input", JSONObject().put("area", "渋谷")).put("insights", JSONObject().put("summary", "競合は3件"))

  private fun local(method: String, options: JSONObject) = app.call("MeoscopeLocal", method, options)

  private fun error(answer: JSONObject) = answer.getJSONObject("error").getString("message")

  @Test
  fun savesListsLoadsAndDeletesReports() {
    local("historySave", JSONObject().put("report", report(older, "2026-12-01T09:00:00Z")))
    local("historySave", JSONObject().put("report", report(newer, "2026-12-02T09:00:00Z")))
    val entries = local("historyList", JSONObject()).getJSONObject("data").getJSONArray("entries")
    // The later-dated report, saved second, is listed first.
    assertEquals(listOf(newer, older), (0 until entries.length()).map { entries.getJSONObject(it).getString("id") })
    // List entries carry only these three fields, not the whole report.
    assertEquals(setOf("id", "createdAt", "input"), entries.getJSONObject(0).keys().asSequence().toSet())
    val loaded = local("historyLoad", JSONObject().put("id", older)).getJSONObject("data").getJSONObject("report")
    // A loaded report equals the saved one, field for field.
    assertEquals(report(older, "2026-12-01T09:00:00Z").toString(), loaded.toString())
    local("historyDelete", JSONObject().put("id", older))
    assertEquals(1, local("historyList", JSONObject()).getJSONObject("data").getJSONArray("entries").length())
    assertFalse(local("historyLoad", JSONObject().put("id", older)).getBoolean("success"))
  }

  @Test
  fun rejectsANonCanonicalIdAndAReportWithoutItsFields() {
    assertEquals("処理IDが不正です", error(local("historyLoad", JSONObject().put("id", older.uppercase()))))
    // An upper-case id is refused on save as well as on load.
    assertEquals("処理IDが不正です", error(local("historySave", JSONObject().put("report", report(older.uppercase(), "2026-12-01")))))
    assertEquals("レポート形式が不正です", error(local("historySave", JSONObject().put("report", report(older, "2026-12-01").apply { remove("insights") }))))
  }

  /**
   * Sends without waiting, because the answer comes only after the picker returns.
   */
  private fun export(mime: String) = app.send(
    "MeoscopeLocal", "exportFile", JSONObject().put("name", "report.json").put("mime", mime).put("text", "{\"a\":1}")
  )

  @Test
  fun exportWritesTheTextToTheChosenDocument() {
    val saved = export("application/json")
    val picker = app.until { shadowOf(app.activity).nextStartedActivityForResult }
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    assertEquals("application/json", picker.intent.type)
    assertEquals("report.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
    // While the first picker is open, a second export is refused ("finish the previous export").
    assertEquals("前の出力を完了してください", error(app.await(export("text/csv")).single()))
    val document = File(app.activity.cacheDir, "chosen.json")
    // Hands the picker a file Uri, as if the user had chosen it. The app then writes the text into
    // that file.
    shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
    assertEquals(true, app.await(saved).single().getJSONObject("data").getBoolean("saved"))
    assertEquals("{\"a\":1}", document.readText())

    val cancelled = export("text/markdown")
    shadowOf(app.activity).receiveResult(app.until { shadowOf(app.activity).nextStartedActivityForResult }.intent, Activity.RESULT_CANCELED, null)
    // A cancelled picker is not an error: the answer is saved false.
    assertEquals(false, app.await(cancelled).single().getJSONObject("data").getBoolean("saved"))
    // text/html is refused as an output format.
    assertEquals("出力形式が不正です", error(app.await(export("text/html")).single()))
  }
}
