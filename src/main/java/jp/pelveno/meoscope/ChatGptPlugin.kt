/*
 * Exposes ChatGPT sign-in, account selection, model listing and streamed requests to the web layer
 * as a Capacitor plugin. Most methods run on a three-thread pool through task, which resolves the
 * call with the built JSObject or rejects it with the exception message. Sign-in opens the system
 * browser, then waits on a second pool task and reports its outcome through retained "authChanged"
 * events. authError is shared between pool and UI threads and is included in status results.
 * Requests go through RequestQueue keyed by id, and cancel stops both the queued and the running
 * request.
 */
package jp.pelveno.meoscope

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.SocketException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "MeoscopeChatGPT")
class ChatGptPlugin : Plugin() {
  /**
   * One pool serves task calls, the sign-in wait and the request queue, so a long sign-in wait
   * holds one of the three threads.
   */
  private val executor = Executors.newFixedThreadPool(3)
  private val queuedRequests = RequestQueue(executor)
  private lateinit var client: ChatGptClient

  /**
   * Volatile because it is written on pool and UI threads and read by statusResult on another pool
   * thread.
   */
  @Volatile private var authError: String? = null

  /**
   * Every plugin method uses client, so it must be created here before any call arrives, or the
   * lateinit access throws.
   */
  override fun load() { client = ChatGptClient(ChatGptVault(context)) }
  private fun task(call: PluginCall, result: () -> JSObject) = executor.execute {
    try {
      call.resolve(result())
    } catch (e: Exception) {
      call.reject(e.message ?: "ChatGPTの処理に失敗しました")
    }
  }

  @PluginMethod
  fun status(call: PluginCall) = task(call, ::statusResult)

  private fun statusResult(): JSObject {
    val result = JSObject(client.status().toString())
    // A null error is stored as JSONObject.NULL, so the key is still present in the result, as
    // JSON null.
    return result.put("error", authError ?: JSONObject.NULL)
  }

  @PluginMethod
  fun acknowledgePlanUsage(call: PluginCall) = task(call) {
    client.acknowledgePlanUsage()
    JSObject(client.status().toString())
  }

  @PluginMethod
  fun select(call: PluginCall) = task(call) {
    client.select(call.getString("id") ?: error("アカウントIDがありません"))
    JSObject(client.status().toString())
  }

  @PluginMethod
  fun signIn(call: PluginCall) = task(call) {
    // begin runs before authError is cleared, so if it throws, the call is rejected and the
    // earlier error is kept.
    val attempt = client.begin(call.getString("id"))
    authError = null
    activity.runOnUiThread {
      try {
        activity.startActivity(
          Intent(Intent.ACTION_VIEW, attempt.authorize).addCategory(Intent.CATEGORY_BROWSABLE)
        )
      } catch (e: Exception) {
        // The call may already have resolved, so a browser failure is reported through the
        // listener, retained like the outcome of the wait.
        authError = "システムブラウザを開けません"
        client.cancelSignIn()
        notifyListeners("authChanged", JSObject().put("error", authError), true)
      }
    }
    // The wait runs as its own pool task, so signIn resolves at once with pending set to true.
    executor.execute {
      try {
        // The callback given to await brings MainActivity forward, and CLEAR_TOP with SINGLE_TOP
        // reuses the running instance instead of stacking a new one.
        client.await(attempt) {
          activity.runOnUiThread {
            activity.startActivity(
              Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
          }
        }
        authError = null
        notifyListeners("authChanged", JSObject().put("status", statusResult()), true)
        activity.runOnUiThread {
          activity.startActivity(
            Intent(context, MainActivity::class.java)
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
          )
        }
      } catch (e: Exception) {
        // A failure from an attempt that a newer sign-in has replaced, or whose browser failure is
        // already reported, is dropped, so it cannot overwrite that state.
        if (client.pending != null && client.pending !== attempt || authError != null) return@execute
        // A SocketException is reported as a cancelled sign-in; any other error falls back to its
        // message.
        authError = if (e is SocketException) "ログインを取り消しました" else e.message ?: "ログインが完了しませんでした"
        notifyListeners("authChanged", JSObject().put("error", authError), true)
      }
    }
    JSObject().put("pending", true)
  }

  @PluginMethod
  fun cancelSignIn(call: PluginCall) = task(call) {
    client.cancelSignIn()
    JSObject(client.status().toString())
  }

  @PluginMethod
  fun models(call: PluginCall) = task(call) { JSObject(client.models().toString()) }

  @PluginMethod
  fun request(call: PluginCall) {
    // Without an id, the call is rejected at once and nothing is queued.
    val id = call.getString("id") ?: return call.reject("処理IDがありません")
    // The first lambda rejects the call when the work fails. The second lambda receives cancelled
    // and passes it to client.request. Missing model, effort or schema values throw through
    // error() inside this block.
    queuedRequests.submit(id, { call.reject(it.message ?: "ChatGPTの処理に失敗しました") }) { cancelled ->
      val response = client.request(
        id,
        call.getString("model") ?: error("モデルがありません"),
        call.getString("effort") ?: error("推論強度がありません"),
        JSONArray(call.getString("input") ?: "[]"),
        call.getString("instructions") ?: "",
        JSONObject(call.getString("schema") ?: error("出力形式がありません")),
        cancelled
      ) { event ->
        notifyListeners(
          "responseEvent",
          JSObject()
            .put("id", id)
            .put("event", JSObject().put("type", event.optString("type")))
        )
      }.toString()
      call.resolve(JSObject(response))
    }
  }

  @PluginMethod
  fun cancel(call: PluginCall) {
    // A missing id becomes an empty string and is passed to both the queue and the client.
    val id = call.getString("id") ?: ""
    queuedRequests.cancel(id)
    client.cancel(id)
    call.resolve()
  }

  @PluginMethod
  fun signOut(call: PluginCall) = task(call) {
    JSObject()
      .put("remoteRevoked", client.signOut(call.getString("id") ?: error("アカウントIDがありません")))
      .put("status", JSObject(client.status().toString()))
  }

  /**
   * The queue and client are closed before the pool is shut down, and shutdownNow interrupts tasks
   * that are still running.
   */
  override fun handleOnDestroy() { queuedRequests.close(); client.close(); executor.shutdownNow(); super.handleOnDestroy() }
}
