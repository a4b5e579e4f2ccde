/*
 * Implements a Capacitor plugin that fetches geographic data over HTTPS, keeps report history as
 * JSON files in app storage, and exports text through the system document picker. Fetch jobs go
 * through a RequestQueue keyed by a UUID, and each job gets a cancellation flag. A job may use a
 * 24-hour in-memory cache, may retry across endpoints, and may wait between retries. The requests
 * map holds the live connection so that cancel can disconnect it. History methods run on the
 * shared three-thread executor and serialize file access on storeLock. Export is split between a
 * picker launch and an activity callback, which share the exporting flag.
 */
package jp.pelveno.meoscope

import android.app.Activity
import android.content.Intent
import android.util.AtomicFile
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "MeoscopeLocal")
class LocalPlugin : Plugin() {
    /**
     * Shared by the queued fetch jobs and every task() call, so one slow fetch can take a thread
     * away from history operations.
     */
    private val executor = Executors.newFixedThreadPool(3)
    /**
     * Maps a request id to its in-flight connection so cancel and handleOnDestroy can disconnect
     * it mid-transfer.
     */
    private val requests = ConcurrentHashMap<String, HttpsURLConnection>()
    private val queuedRequests = RequestQueue(executor)
    private val searchLock = Any()
    private val storeLock = Any()
    /**
     * Insertion-ordered, so the first key is the oldest insertion; guarded by synchronized(cache)
     * because jobs run on several threads.
     */
    private val cache = LinkedHashMap<String, Pair<Long, String>>()
    /**
     * Time of the last search request in milliseconds; read and written only while holding
     * searchLock.
     */
    private var lastSearch = 0L
    private var exporting = false

    /**
     * Resolves with the operation's result or rejects with its message, so every caller only has
     * to return a JSObject or throw.
     */
    private fun task(call: PluginCall, operation: () -> JSObject) {
        executor.execute {
            try {
                call.resolve(operation())
            } catch (error: Exception) {
                call.reject(error.message ?: "端末の処理に失敗しました")
            }
        }
    }

    private fun id(value: String?): String {
        checkNotNull(value) { "処理IDがありません" }
        // Round-tripping through UUID accepts only the canonical lowercase form, so an uppercase
        // id fails; this also keeps ids safe to use as file names.
        require(UUID.fromString(value).toString() == value) { "処理IDが不正です" }
        return value
    }

    private fun directory(): File {
        val target = File(context.filesDir, "reports")
        if (!target.exists() && !target.mkdirs()) error("保存先を作成できません")
        return target
    }

    private fun reportFile(value: String) = AtomicFile(File(directory(), "${id(value)}.json"))

    private fun read(file: AtomicFile) = file.openRead().use {
        JSONObject(String(it.readLimited(10_000_000), Charsets.UTF_8))
    }

    private class HttpFailure(
        val status: Int,
    ) : Exception("地理データを取得できません（HTTP $status）。同じ条件で再試行できます")

    private fun checkActive(cancelled: AtomicBoolean) {
        if (cancelled.get() || Thread.currentThread().isInterrupted) error("取得を中止しました")
    }

    @PluginMethod
    fun fetchData(call: PluginCall) {
        val key = try {
            id(call.getString("id"))
        } catch (error: Exception) {
            call.reject(error.message)
            return
        }
        // The first lambda turns an error into a rejection, and the block receives the job's
        // cancellation flag that checkActive polls.
        queuedRequests.submit(key, { error ->
            call.reject(error.message ?: "取得に失敗しました")
        }) { cancelled ->
        val kind = call.getString("kind") ?: ""
        val query = call.getString("query") ?: ""
        if (kind !in setOf("search", "competitors")) throw IllegalArgumentException("取得条件が不正です")
        // Search queries must be 2 to 180 characters and competitor queries 2 to 20,000, so a
        // one-character query is rejected for both kinds.
        if (query.length !in 2..if (kind == "search") 180 else 20_000) throw IllegalArgumentException("取得条件が不正です")
        val cacheKey = "$kind:$query"
        synchronized(cache) {
            // Entries older than 86,400,000 ms (24 hours) are ignored here but not removed; they
            // are replaced by the next successful fetch for the same key.
            cache[cacheKey]?.takeIf { System.currentTimeMillis() - it.first < 86_400_000 }
        }?.let {
            checkActive(cancelled)
            call.resolve(JSObject().put("text", it.second))
            return@submit
        }
        val encoded = URLEncoder.encode(query, "UTF-8")
        val endpoints = if (kind == "search") {
            listOf("https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1&countrycodes=jp&limit=8&q=$encoded")
        } else {
            // Competitor queries get three attempts, two on the first interpreter and one on an
            // alternate, while searches get a single attempt.
            List(2) { "https://overpass-api.de/api/interpreter" } + "https://overpass.private.coffee/api/interpreter"
        }
        endpoints.forEachIndexed { attempt, endpoint ->
        checkActive(cancelled)
        val connection = URL(endpoint).openConnection() as HttpsURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 40_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "meoscope/0.2.0 (local market research; https://developer.example)")
        connection.setRequestProperty("Accept", "application/json")
        // Registered before any network I/O, so a cancel during connect or read disconnects this
        // connection and makes the pending call throw.
        requests[key] = connection
        val delay = try {
            // Keep search requests at least 1.1 s apart
            if (kind == "search") synchronized(searchLock) {
                // For example, if the last search was 400 ms ago, the wait is 700 ms. Holding the
                // lock while sleeping queues concurrent searches behind each other.
                val wait = 1_100 - (System.currentTimeMillis() - lastSearch)
                if (wait > 0) Thread.sleep(wait)
                checkActive(cancelled)
                lastSearch = System.currentTimeMillis()
            }
            checkActive(cancelled)
            if (kind == "competitors") {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write("data=$encoded".toByteArray(Charsets.UTF_8)) }
            }
            if (connection.responseCode !in 200..299) throw HttpFailure(connection.responseCode)
            val body = connection.inputStream.use { String(it.readLimited(12_000_000), Charsets.UTF_8) }
            checkActive(cancelled)
            if (kind == "competitors") {
                val result = JSONObject(body)
                // A non-empty remark or a missing elements array means the interpreter did not
                // return complete data, so the response is not cached. Search bodies are parsed
                // here only to confirm they are a JSON array.
                if (result.optString("remark").isNotEmpty() || result.optJSONArray("elements") == null) {
                    error("地理データの取得が完了しませんでした")
                }
            } else JSONArray(body)
            synchronized(cache) {
                cache[cacheKey] = System.currentTimeMillis() to body
                // Drop the oldest stored result beyond 50 entries
                if (cache.size > 50) cache.remove(cache.keys.first())
            }
            call.resolve(JSObject().put("text", body))
            return@submit
        } catch (error: Exception) {
            // When the failure came from a cancel-triggered disconnect, this replaces the I/O
            // error with the cancellation message.
            checkActive(cancelled)
            val retriable = when (error) {
                is HttpFailure -> error.status in setOf(406, 429, 502, 503, 504)
                is IOException -> true
                else -> false
            }
            // Non-retriable errors and failures on the last endpoint end the job. HTTP failures
            // keep their status message, and other errors are wrapped with a connectivity hint.
            if (!retriable || attempt == endpoints.lastIndex) throw if (error is HttpFailure) {
                error
            } else {
                IllegalStateException("地理データの取得が完了しませんでした。通信状態を確認して再試行してください", error)
            }
            // With 406 or 429 responses the wait is 30 s; for other retriable failures it is 1.5
            // s. For example, a 429 on the first competitor attempt reports 30 seconds and attempt
            // 2/3.
            val pause = if (error is HttpFailure && error.status in setOf(406, 429)) 30_000L else 1_500L
            val status = if (error is HttpFailure) "取得先がHTTP ${error.status}を返しました" else "取得先の応答がありません"
            notifyListeners("responseEvent", JSObject()
                .put("id", key)
                .put("event", JSObject()
                    .put("type", "data.retry")
                    .put("detail", "$status。${pause / 1_000}秒後に再試行（${attempt + 2}/${endpoints.size}）")))
            pause
        } finally {
            // The two-argument remove leaves the map untouched if cancel already removed this
            // entry.
            requests.remove(key, connection)
            connection.disconnect()
        }
        val stop = System.currentTimeMillis() + delay
        // Sleeping in 100 ms slices lets a cancel or an executor interrupt stop the wait within
        // about a tenth of a second.
        while (System.currentTimeMillis() < stop) {
            checkActive(cancelled)
            Thread.sleep(100)
        }
        }
        error("地理データを取得できませんでした")
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        // The id is not validated here, so an unknown or missing id simply resolves without
        // effect.
        val key = call.getString("id") ?: ""
        queuedRequests.cancel(key)
        requests.remove(key)?.disconnect()
        call.resolve()
    }

    @PluginMethod
    fun historyList(call: PluginCall) = task(call) {
        synchronized(storeLock) {
            // Only files named like a canonical UUID are listed, and files that fail to read or
            // parse are skipped silently.
            val entries = directory().listFiles()?.filter { it.name.matches(Regex("[a-f0-9-]{36}\\.json")) }?.mapNotNull {
                runCatching { read(AtomicFile(it)) }.getOrNull()
            }?.sortedByDescending { it.optString("createdAt") } ?: emptyList()
            JSObject().put("entries", JSArray().also { array ->
                entries.forEach { report ->
                    array.put(JSONObject()
                        .put("id", report.getString("id"))
                        .put("createdAt", report.getString("createdAt"))
                        .put("input", report.getJSONObject("input")))
                }
            })
        }
    }

    @PluginMethod
    fun historyLoad(call: PluginCall) = task(call) {
        synchronized(storeLock) {
            JSObject().put("report", read(reportFile(id(call.getString("id")))))
        }
    }

    @PluginMethod
    fun historySave(call: PluginCall) = task(call) {
        val report = call.getObject("report") ?: error("レポートがありません")
        // Validation and serialization happen outside storeLock, so only the disk write itself
        // blocks other history calls.
        if (report.optInt("version") != 1 || !report.has("input") || !report.has("insights") || !report.has("createdAt")) throw IllegalArgumentException("レポート形式が不正です")
        val file = reportFile(id(report.optString("id")))
        val body = report.toString().toByteArray(Charsets.UTF_8)
        if (body.size > 10_000_000) throw IllegalArgumentException("レポートが大きすぎます")
        synchronized(storeLock) {
            val out = file.startWrite()
            try {
                out.write(body)
                file.finishWrite(out)
            } catch (error: Exception) {
                // failWrite discards the partial temporary file, so the previous report stays
                // intact when writing fails.
                file.failWrite(out)
                throw error
            }
        }
        JSObject()
    }

    @PluginMethod
    fun historyDelete(call: PluginCall) = task(call) {
        synchronized(storeLock) {
            val file = reportFile(id(call.getString("id")))
            file.delete()
            // Checking the base file afterwards turns a silent delete failure into a rejection.
            if (file.baseFile.exists()) error("履歴を削除できませんでした")
        }
        JSObject()
    }

    @PluginMethod
    fun exportFile(call: PluginCall) {
        try {
            val name = call.getString("name") ?: error("ファイル名がありません")
            val mime = call.getString("mime") ?: ""
            if (name.isEmpty() || name.length > 180 || name.contains('/')
                || name.contains('\\') || mime !in setOf("application/json", "text/markdown", "text/csv")) throw IllegalArgumentException("出力形式が不正です")
            // Only the size is checked here; the text itself is read again from the call when the
            // picker returns.
            if ((call.getString("text") ?: "").toByteArray(Charsets.UTF_8).size > 10_000_000) throw IllegalArgumentException("出力が大きすぎます")
            synchronized(this) {
                // Only one picker can be open at a time; the flag is cleared in exportResult or
                // when launching the picker fails.
                if (exporting) error("前の出力を完了してください")
                exporting = true
            }
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime).putExtra(Intent.EXTRA_TITLE, name)
            activity.runOnUiThread {
                try {
                    startActivityForResult(call, intent, "exportResult")
                } catch (error: Exception) {
                    exporting = false
                    call.reject(error.message ?: "保存先を開けません")
                }
            }
        } catch (error: Exception) {
            call.reject(error.message ?: "出力に失敗しました")
        }
    }

    @ActivityCallback
    private fun exportResult(call: PluginCall?, result: ActivityResult) {
        // Cleared before any other check, so a dismissed picker or a lost call still allows the
        // next export.
        exporting = false
        if (call == null) return
        if (result.resultCode != Activity.RESULT_OK || result.data?.data == null) {
            call.resolve(JSObject().put("saved", false))
            return
        }
        task(call) {
            val target = result.data!!.data!!
            // Mode "wt" truncates an existing document, so overwriting a longer file leaves no
            // trailing bytes.
            context.contentResolver.openOutputStream(target, "wt")?.use {
                it.write((call.getString("text") ?: "").toByteArray(Charsets.UTF_8))
            } ?: error("保存先に書き込めません")
            JSObject().put("saved", true)
        }
    }

    override fun handleOnDestroy() {
        // The queue is closed first so no new job starts. Disconnecting connections then unblocks
        // network reads, and shutdownNow interrupts sleeping workers, which checkActive detects.
        queuedRequests.close()
        requests.values.forEach(HttpsURLConnection::disconnect)
        requests.clear()
        executor.shutdownNow()
        super.handleOnDestroy()
    }
}
