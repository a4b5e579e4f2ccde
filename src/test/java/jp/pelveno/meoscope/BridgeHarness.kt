/*
 * Lets Robolectric tests drive MainActivity's Capacitor bridge end to end. NoServiceWorkers gives
 * the bridge a service worker controller that accepts a client and does nothing with it, and
 * RecordingWebView keeps every evaluated script. BridgeHarness posts call messages through the
 * bridge's JavaScript interface. It then runs the main looper and reparses the recorded fromNative
 * scripts until an answer with the matching callback id appears. Tests must list both shadows in
 * @Config, because the harness extracts the WebView's shadow as a RecordingWebView.
 */
package jp.pelveno.meoscope

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric has no service worker support; the bridge only registers a client on it. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
  companion object {
    @JvmStatic
    @Implementation
    fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
      // Any request for the settings throws, so tests pass only while the bridge never asks for
      // them.
      override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
      override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
  }
}

/** Keeps every script the bridge evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  /**
   * A copy-on-write list lets messages() iterate while new scripts are being added, with no lock.
   */
  val scripts = CopyOnWriteArrayList<String>()

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts.add(script)
    // Calling super keeps ShadowWebView's own record of the last script up to date.
    super.evaluateJavascript(script, callback)
  }
}

/**
 * Starts MainActivity and talks to its bridge as the web layer does: postMessage on the
 * "androidBridge" interface, answers read back from window.Capacitor.fromNative(...).
 */
class BridgeHarness {
  private val ids = AtomicInteger()
  val controller: ActivityController<MainActivity>
  val activity: MainActivity
  private val webView: RecordingWebView

  init {
    // This must run before setup, because setup creates the bridge and its WebView, which then see
    // this package.
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "131.0.6778.200" })
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    activity = controller.get()
    // This cast fails unless the test's @Config lists RecordingWebView as a shadow.
    webView = Shadow.extract(activity.bridge.webView)
  }

  /** Every answer sent back to the web layer so far. */
  fun messages(): List<JSONObject> = webView.scripts.filter { it.startsWith("window.Capacitor.fromNative(") }
    .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }

  fun send(plugin: String, method: String, options: JSONObject = JSONObject()): String {
    // The ids go cb1, cb2, … for each harness. A second harness starts again at cb1 but reads only
    // its own WebView.
    val callbackId = "cb${ids.incrementAndGet()}"
    // MessageHandler is what the bridge registered under "androidBridge". Posting returns at once,
    // and the answer arrives later as a fromNative script.
    val handler = webView.getJavascriptInterface("androidBridge") as MessageHandler
    handler.postMessage(
      JSONObject().put("callbackId", callbackId).put("pluginId", plugin).put("methodName", method)
        .put("options", options).toString()
    )
    return callbackId
  }

  /** Runs the main looper until [value] gives something. */
  fun <T : Any> until(timeoutMs: Long = 10_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      // Idling runs the main-looper tasks that background work has posted, which is how answers
      // reach evaluateJavascript.
      shadowOf(Looper.getMainLooper()).idle()
      value()?.let { return it }
      // The short sleep gives background threads time to make progress between polls.
      Thread.sleep(10)
    }
    fail("nothing came within $timeoutMs ms")
    // fail already throws, so this line only gives the function a value of type T.
    error("unreachable")
  }

  /** Waits for the messages with this callback id until [done] holds for them. */
  fun await(callbackId: String, timeoutMs: Long = 10_000, done: (List<JSONObject>) -> Boolean = { it.isNotEmpty() }): List<JSONObject> =
    until(timeoutMs) { messages().filter { it.optString("callbackId") == callbackId }.takeIf(done) }

  /** Calls a method and returns its one answer: {"success": ..., "data" or "error": ...}. */
  fun call(plugin: String, method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject =
    await(send(plugin, method, options), timeoutMs).first()

  /** Registers a listener; its events arrive as messages with the returned callback id. */
  fun listen(plugin: String, event: String): String = send(plugin, "addListener", JSONObject().put("eventName", event))

  /**
   * Every message for a listener id is expected to carry data. A message without data, such as an
   * error, makes getJSONObject throw.
   */
  fun events(callbackId: String): List<JSONObject> =
    messages().filter { it.optString("callbackId") == callbackId }.map { it.getJSONObject("data") }
}
