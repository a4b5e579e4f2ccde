/*
 * Drives the MeoscopeChatGPT plugin through BridgeHarness. It covers the status of a new install,
 * a plan flag that survives an activity restart, the loopback sign-in flow up to its cancellation,
 * and the argument checks of select, signOut, request and cancel. Every call reads back the first
 * answer for its callback id.
 */
package jp.pelveno.meoscope

import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoServiceWorkers::class, RecordingWebView::class])
class ChatGptTest {
  private val app = BridgeHarness()

  private fun chatGpt(harness: BridgeHarness, method: String, options: JSONObject = JSONObject()) =
    harness.call("MeoscopeChatGPT", method, options)

  private fun status(harness: BridgeHarness = app) = chatGpt(harness, "status").getJSONObject("data")

  @Test
  fun statusOfANewInstallAndThePlanFlagKeptAcrossRestarts() {
    val fresh = status()
    assertEquals(0, fresh.getJSONArray("accounts").length())
    assertFalse(fresh.getBoolean("pending"))
    assertTrue(fresh.isNull("error"))
    assertFalse(fresh.getBoolean("planWelcomeSeen"))
    assertTrue(chatGpt(app, "acknowledgePlanUsage").getJSONObject("data").getBoolean("planWelcomeSeen"))
    // The first activity is destroyed and a new harness starts another one. The flag still reads
    // true, so it is kept outside the destroyed activity.
    app.controller.pause().stop().destroy()
    assertTrue(status(BridgeHarness()).getBoolean("planWelcomeSeen"))
  }

  @Test
  fun signInWaitsOnLoopbackUntilCancelled() {
    // The listener is registered before signIn so that the authChanged event sent on cancellation
    // is captured.
    val events = app.listen("MeoscopeChatGPT", "authChanged")
    assertTrue(chatGpt(app, "signIn").getJSONObject("data").getBoolean("pending"))
    // signIn answers pending at once and opens the browser later, so the test polls for the
    // started activity.
    val browser = app.until { shadowOf(app.activity).nextStartedActivity }
    assertEquals(Intent.ACTION_VIEW, browser.action)
    val authorize = browser.data!!
    assertEquals("https://auth.openai.com/api/accounts/authorize", authorize.toString().substringBefore('?'))
    val redirect = Uri.parse(authorize.getQueryParameter("redirect_uri"))
    // The redirect points at the device itself. The test's own HTTP request below reaches whatever
    // listens there.
    assertEquals("127.0.0.1", redirect.host)
    assertTrue(authorize.getQueryParameter("state")!!.isNotEmpty())
    assertTrue(status().getBoolean("pending"))

    val wrongState = URL("$redirect?state=wrong&code=x").openConnection() as HttpURLConnection
    // A state that does not match gives HTTP 400 and leaves the sign-in pending, so a second
    // signIn is refused ("finish or cancel the previous login").
    assertEquals(400, wrongState.responseCode)
    assertTrue(status().getBoolean("pending"))
    assertEquals("前のログインを完了または取り消してください", chatGpt(app, "signIn").getJSONObject("error").getString("message"))

    assertFalse(chatGpt(app, "cancelSignIn").getJSONObject("data").getBoolean("pending"))
    // Cancelling answers pending false and sends exactly one authChanged event, whose error says
    // the login was cancelled.
    val outcome = app.await(events).single().getJSONObject("data")
    assertEquals("ログインを取り消しました", outcome.getString("error"))
  }

  @Test
  fun accountChoiceAndRemovalNeedAnAccountId() {
    for (method in listOf("select", "signOut")) {
      assertEquals("アカウントIDがありません", chatGpt(app, method).getJSONObject("error").getString("message"))
    }
  }

  @Test
  fun requestNeedsItsArgumentsAndCancelResolvesForAnyId() {
    assertEquals("処理IDがありません", chatGpt(app, "request").getJSONObject("error").getString("message"))
    // The id is present, but the missing model is reported, so the id is checked before the model.
    val noModel = chatGpt(app, "request", JSONObject().put("id", "a1").put("effort", "max").put("schema", "{}"))
    assertEquals("モデルがありません", noModel.getJSONObject("error").getString("message"))
    assertTrue(chatGpt(app, "cancel", JSONObject().put("id", "unknown")).getBoolean("success"))
    // cancel succeeds both for an id nothing runs under and with no id at all.
    assertTrue(chatGpt(app, "cancel").getBoolean("success"))
  }
}
