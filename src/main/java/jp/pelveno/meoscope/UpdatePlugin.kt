/*
 * A Capacitor plugin that checks a signed release catalog and installs a newer APK of this app
 * through the system package installer. checkUpdate downloads and verifies the catalog and stores
 * an acceptable newer release in pending. installUpdate must run after it: it reads pending,
 * downloads and checks the APK, then commits it to an installer session. Both run on one
 * background thread. Each state change is sent to listeners as an updateState event, and the same
 * object resolves the call.
 */
package jp.pelveno.meoscope

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.crypto.tink.subtle.Ed25519Verify
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

@CapacitorPlugin(name = "MeoscopeUpdate")
class UpdatePlugin : Plugin() {
  /**
   * Built only from catalog values that passed every check in checkUpdate; sha512 is the Base64
   * digest text and size the exact expected byte count.
   */
  private data class Release(
    val version: String,
    val versionCode: Long,
    val url: URL,
    val sha512: String,
    val size: Long
  )

  /**
   * One thread, so check and install bodies run one at a time in submission order, away from the
   * calling thread.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val catalogUrl = URL("https://app.example/releases/android/catalog.json")

  /**
   * Set only when a verified catalog offers a higher versionCode; cleared on a current result, on
   * a 404, or after a commit.
   */
  @Volatile
  private var pending: Release? = null

  private fun installed(): PackageInfo =
    context.packageManager.getPackageInfo(context.packageName, 0)

  /**
   * Null arguments leave their keys out of the object instead of writing nulls.
   */
  private fun publish(
    phase: String,
    latest: String? = null,
    progress: Int? = null,
    message: String? = null
  ): JSObject {
    val result = JSObject()
      .put("currentVersion", installed().versionName ?: "")
      .put("phase", phase)
    if (latest != null) result.put("latestVersion", latest)
    if (progress != null) result.put("progress", progress)
    if (message != null) result.put("message", message)
    notifyListeners("updateState", result)
    return result
  }

  /**
   * Every exception, including a failed signature or check, resolves the call with phase "error"
   * rather than rejecting it, so the web side reads one result shape.
   */
  private fun task(call: PluginCall, operation: () -> JSObject) {
    executor.execute {
      try {
        call.resolve(operation())
      } catch (error: Exception) {
        call.resolve(publish("error", message = error.message ?: "更新に失敗しました"))
      }
    }
  }

  private fun connection(url: URL): HttpsURLConnection =
    (url.openConnection() as HttpsURLConnection).apply {
      connectTimeout = 15_000
      readTimeout = 30_000
      // A 3xx answer is not followed, so it reaches the callers as a non-200 code and fails their
      // status checks.
      instanceFollowRedirects = false
      setRequestProperty("Accept", "application/json, application/octet-stream")
      setRequestProperty("User-Agent", "meoscope-android/${installed().versionName}")
    }

  @PluginMethod
  fun checkUpdate(call: PluginCall) = task(call) {
    val preferences = context.getSharedPreferences("meoscope-update", Context.MODE_PRIVATE)
    // A stored lastError is reported once and removed, so the next check proceeds normally.
    if (preferences.getString("lastError", null) != null) {
      preferences.edit().remove("lastError").apply()
      return@task publish("error", message = "前回の更新を完了できませんでした。再確認してください")
    }
    publish("checking", message = "更新を確認しています")
    val catalog = connection(catalogUrl).let {
      try {
        // A missing catalog is reported as "current" and drops any earlier pending release.
        if (it.responseCode == 404) {
          pending = null
          return@task publish("current", message = "公開版は準備中です")
        }
        if (it.responseCode != 200) throw IllegalStateException("配布情報を取得できません（HTTP ${it.responseCode}）")
        JSONObject(it.inputStream.use { stream -> String(stream.readLimited(100_000), Charsets.UTF_8) })
      } finally {
        it.disconnect()
      }
    }
    val payloadText = catalog.getString("payload")
    check(payloadText.length in 1..100_000) { "配布情報が大きすぎます" }
    // The key resource holds Base64 text; trim drops a trailing newline before decoding. Tink's
    // verify throws on a bad signature, which task turns into an error result.
    val key = BufferedReader(context.resources.openRawResource(R.raw.update_public_key).reader()).use {
      Base64.decode(it.readText().trim(), Base64.DEFAULT)
    }
    // The raw 32-byte key follows the 12-byte SubjectPublicKeyInfo header
    Ed25519Verify(key.copyOfRange(12, 44))
      .verify(Base64.decode(catalog.getString("signature"), Base64.DEFAULT), payloadText.toByteArray(Charsets.UTF_8))
    // The signature covers the exact payload string bytes, so the payload is parsed only after it
    // has been verified.
    val payload = JSONObject(payloadText)
    check(payload.getString("platform") == "android" && payload.getString("channel") == "stable") { "更新先が異なります" }
    val remoteCode = payload.getLong("versionCode")
    val version = payload.getString("version")
    val files = payload.getJSONArray("files")
    check(files.length() == 1) { "APKの指定が不正です" }
    val file = files.getJSONObject(0)
    // The name must start with a letter or digit and have 1 to 200 characters before ".apk".
    check(Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,199}\\.apk").matches(file.getString("name"))) { "APK名が不正です" }
    val url = URL(file.getString("url"))
    val host = url.host.lowercase()
    check(url.protocol == "https" && (host == "app.example" || host.endsWith(".public.blob.vercel-storage.com"))) { "配布先が不正です" }
    val sha512 = file.getString("sha512")
    val size = file.getLong("size")
    // 86 Base64 characters plus "==" decode to 64 bytes, the SHA-512 digest length.
    check(
      Regex("\\d+\\.\\d+\\.\\d+").matches(version) &&
        Regex("[A-Za-z0-9+/]{86}==").matches(sha512) &&
        size in 1..200_000_000L
    ) { "配布情報の形式が不正です" }
    // With installed code 12, a remote code of 12 or lower gives "current"; 13 stores a pending
    // release.
    if (remoteCode <= installed().longVersionCode) {
      pending = null
      publish("current", message = "最新版です")
    } else {
      pending = Release(version, remoteCode, url, sha512, size)
      publish("available", version, message = "新しい版を利用できます")
    }
  }

  @PluginMethod
  fun installUpdate(call: PluginCall) = task(call) {
    val release = pending ?: throw IllegalStateException("適用できる更新はありません。先に更新を確認してください")
    // The installed version is checked again because it may have changed since checkUpdate ran.
    check(release.versionCode > installed().longVersionCode) { "新しい版ではありません" }
    // Without install permission, the settings screen opens on the UI thread and pending is kept,
    // so pressing update again after granting it retries.
    if (!context.packageManager.canRequestPackageInstalls()) {
      activity.runOnUiThread {
        activity.startActivity(Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}")
        ))
      }
      return@task publish(
        "available",
        release.version,
        message = "このアプリからのインストールを許可し、戻ってから再度「更新する」を押してください"
      )
    }
    val directory = File(context.cacheDir, "updates")
    check(directory.exists() || directory.mkdirs()) { "一時保存先を作成できません" }
    // Each attempt gets its own temp file, which finally deletes whether the install fails or
    // commits.
    val apk = File.createTempFile("meoscope-", ".apk", directory)
    try {
      download(release, apk)
      verifyApk(apk, release)
      commit(apk, release)
      pending = null
      publish("installing", release.version, message = "Androidの確認画面で更新を承認してください")
    } finally {
      apk.delete()
    }
  }

  private fun download(release: Release, target: File) {
    publish("downloading", release.version, 0, "APKを取得しています")
    connection(release.url).let { connection ->
      try {
        if (connection.responseCode != 200) throw IllegalStateException("APKを取得できません（HTTP ${connection.responseCode}）")
        val digest = MessageDigest.getInstance("SHA-512")
        var total = 0L
        var lastProgress = -1
        connection.inputStream.use { input ->
          FileOutputStream(target).use { output ->
            val buffer = ByteArray(65_536)
            while (true) {
              val count = input.read(buffer)
              if (count < 0) break
              total += count
              // Checking inside the loop stops a stream longer than the declared size at the first
              // extra chunk.
              check(total <= release.size) { "APKのサイズが一致しません" }
              digest.update(buffer, 0, count)
              output.write(buffer, 0, count)
              // For size 1,000,000, after one 65,536-byte chunk the progress is 6; 6 ≥ -1 + 5, so
              // it is published, and the next event waits for 11.
              val progress = (total * 100 / release.size).toInt()
              if (progress >= lastProgress + 5) {
                lastProgress = progress
                publish("downloading", release.version, progress, "APKを取得しています")
              }
            }
          }
        }
        // Both the byte count and the digest must match; MessageDigest.isEqual compares the raw
        // digest bytes.
        check(total == release.size && MessageDigest.isEqual(digest.digest(), Base64.decode(release.sha512, Base64.DEFAULT))) { "APKの検証に失敗しました" }
      } finally {
        connection.disconnect()
      }
    }
  }

  private fun verifyApk(apk: File, release: Release) {
    val packageManager = context.packageManager
    val flags = PackageManager.GET_SIGNING_CERTIFICATES
    // The archive must read as a package with its signing certificates, or the install stops here.
    val candidate = packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
      ?: throw IllegalStateException("APKを読み取れません")
    val installedPackage = packageManager.getPackageInfo(context.packageName, flags)
    check(
      candidate.packageName == context.packageName &&
        candidate.longVersionCode == release.versionCode &&
        candidate.versionName == release.version
    ) { "アプリIDまたは版が一致しません" }
    // Signers are compared as sets of certificate strings; a missing or empty installed set fails,
    // so an unsigned or unreadable installed package never matches.
    val installedSigners = installedPackage.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
    val candidateSigners = candidate.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
    check(
      installedSigners != null && installedSigners.isNotEmpty() &&
        installedSigners == candidateSigners
    ) { "署名が異なります。debug版から正式版へは履歴を書き出して移行してください" }
  }

  private fun commit(apk: File, release: Release) {
    val packageInstaller = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL
    ).apply {
      setAppPackageName(context.packageName)
      setSize(release.size)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On Android 12 and later this asks for user action, so the system confirmation screen is
        // shown.
        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
      }
    }
    val sessionId = packageInstaller.createSession(params)
    // A session that was already committed is not abandoned when closing it fails
    var committed = false
    try {
      packageInstaller.openSession(sessionId).use { session ->
        apk.inputStream().use { input ->
          session.openWrite("meoscope.apk", 0, release.size).use { output ->
            input.copyTo(output)
            session.fsync(output)
          }
        }
        // The install result arrives as a broadcast to UpdateResultReceiver; sessionId as the
        // request code keeps the PendingIntent separate per session, and FLAG_MUTABLE lets the
        // installer add its status extras.
        val intent = Intent(context, UpdateResultReceiver::class.java)
          .setAction("jp.pelveno.meoscope.UPDATE_RESULT")
        session.commit(PendingIntent.getBroadcast(
          context,
          sessionId,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        ).intentSender)
        committed = true
      }
    } catch (error: Throwable) {
      // An uncommitted session is abandoned so its staged data is released; a committed one is
      // left to the installer.
      if (!committed) packageInstaller.abandonSession(sessionId)
      throw error
    }
  }

  override fun handleOnDestroy() {
    // shutdownNow interrupts a running check or install before the plugin is torn down.
    executor.shutdownNow()
    super.handleOnDestroy()
  }
}
