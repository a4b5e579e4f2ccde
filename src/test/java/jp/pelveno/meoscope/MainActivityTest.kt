/*
 * Checks that MainActivity starts the bridge with its three plugins and answers a real call, and
 * that every id in the R classes names the resource whose type and entry match the field.
 */
package jp.pelveno.meoscope

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoServiceWorkers::class, RecordingWebView::class])
class MainActivityTest {
  @Test
  fun startsTheBridgeWithThePluginsAndAnswersACall() {
    val app = BridgeHarness()
    for (name in listOf("MeoscopeChatGPT", "MeoscopeLocal", "MeoscopeUpdate")) {
      assertNotNull(name, app.activity.bridge.getPlugin(name))
    }
    val answer = app.call("MeoscopeLocal", "historyList")
    assertTrue(answer.toString(), answer.getBoolean("success"))
    // With no saved reports, historyList returns an empty entries array.
    assertEquals(0, answer.getJSONObject("data").getJSONArray("entries").length())
  }

  @Test
  fun handWrittenIdsMatchTheLinkedResources() {
    val resources = BridgeHarness().activity.resources
    for (type in R::class.java.declaredClasses) {
      for (field in type.declaredFields) {
        val (typeName, entry) = resources.getResourceName(field.getInt(null)).split('/')
        assertEquals("jp.pelveno.meoscope:${type.simpleName}", typeName)
        // A dot in a resource name appears as an underscore in the field name, so the name is
        // compared after that replacement.
        assertEquals(field.name, entry.replace('.', '_'))
      }
    }
  }
}
