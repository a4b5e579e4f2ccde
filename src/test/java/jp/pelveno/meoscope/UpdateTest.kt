/*
 * Tests the MeoscopeUpdate plugin against a release catalog and APK served over HTTPS. JarSigners
 * and jarSigningInfo supply APK signers, which Robolectric cannot read from an archive, and the
 * installed package is given the same signers. The tests cover the check (newer, current,
 * unpublished, tampered), the install permission prompt, download with progress, verification and
 * session creation, and the installer's result broadcast through UpdateResultReceiver.
 */
package jp.pelveno.meoscope

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import java.util.jar.JarFile
import jp.pelveno.meoscope.stubs.HttpsStandIn
import jp.pelveno.meoscope.stubs.UpdateStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

/** The signers of an APK's JAR (v1) signature, which Robolectric cannot read from an archive. */
fun jarSigningInfo(apk: File): SigningInfo {
  // Opening the jar with verification on is what fills in codeSigners.
  val certificates = JarFile(apk, true).use { jar ->
    val entry = jar.getJarEntry("AndroidManifest.xml")
    // An entry's signers are known only after its bytes have been read to the end.
    jar.getInputStream(entry).use { it.readAllBytes() }
    // The first certificate of each signer's path is the signer's own; an unsigned entry gives no
    // signatures.
    entry.codeSigners.orEmpty().map { it.signerCertPath.certificates[0] }
  }
  return Shadow.newInstanceOf(SigningInfo::class.java).also {
    Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map { Signature(it.encoded) }.toTypedArray())
  }
}

/**
 * ApplicationPackageManager is not in the public SDK, so the shadow names it by class name.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class JarSigners : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    // The base shadow is asked without GET_SIGNING_CERTIFICATES; signingInfo is then filled from
    // the archive's JAR signers only when the caller asked for it.
    val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
    if (info != null && flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) info.signingInfo = jarSigningInfo(File(archiveFilePath))
    return info
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoServiceWorkers::class, RecordingWebView::class, JarSigners::class])
class UpdateTest {
  private val standIn = HttpsStandIn()
  /**
   * The update server is created on the same HTTPS server, before the harness starts the activity.
   */
  private val server = UpdateStandIn(standIn)
  private val app = BridgeHarness()
  private val packages = shadowOf(app.activity.packageManager)
  private val installed = packages.getInternalMutablePackageInfo(app.activity.packageName).apply {
    // The installed app gets the same signers as the served APK, so an update signed by that key
    // counts as matching.
    signingInfo = jarSigningInfo(UpdateStandIn.apk)
  }

  @After
  fun close() = standIn.close()

  private fun update(method: String) = app.call("MeoscopeUpdate", method).getJSONObject("data")

  @Test
  fun checkUpdateReportsANewerReleaseOrNone() {
    val events = app.listen("MeoscopeUpdate", "updateState")
    val available = update("checkUpdate")
    assertEquals("available", available.getString("phase"))
    assertEquals("0.3.0", available.getString("latestVersion"))
    assertEquals("0.2.0", available.getString("currentVersion"))
    // The listener sees checking and then available, before the call's own answer.
    assertEquals(listOf("checking", "available"), app.events(events).map { it.getString("phase") })

    // With the installed version code at 2, the catalog's release is no longer newer.
    installed.longVersionCode = 2
    assertEquals("current", update("checkUpdate").getString("phase"))

    standIn.failures.add(404)
    val unpublished = update("checkUpdate")
    assertEquals("current", unpublished.getString("phase"))
    // A 404 for the catalog counts as current, not as an error; the message says the public
    // release is in preparation.
    assertEquals("公開版は準備中です", unpublished.getString("message"))
  }

  @Test
  fun aPayloadChangedAfterSigningIsAnError() {
    server.tamper = true
    // A catalog changed after signing ends the check in error.
    assertEquals("error", update("checkUpdate").getString("phase"))
  }

  @Test
  fun installUpdateAsksForPermissionThenDownloadsVerifiesAndCommits() {
    packages.setCanRequestPackageInstalls(false)
    update("checkUpdate")
    val asked = update("installUpdate")
    assertEquals("available", asked.getString("phase"))
    val settings = app.until { shadowOf(app.activity).nextStartedActivity }
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    // Without install permission the phase stays available, and the settings screen for this
    // package's unknown sources opens.
    assertEquals("package:jp.pelveno.meoscope", settings.dataString)

    packages.setCanRequestPackageInstalls(true)
    val events = app.listen("MeoscopeUpdate", "updateState")
    assertEquals("installing", update("installUpdate").getString("phase"))
    val states = app.events(events)
    assertEquals("downloading", states.first().getString("phase"))
    // Download progress is reported as events and ends at 100.
    assertEquals(100, states.filter { it.getString("phase") == "downloading" }.last().getInt("progress"))
    val session = app.activity.packageManager.packageInstaller.mySessions.single()
    assertEquals("jp.pelveno.meoscope", session.appPackageName)

    val nothing = update("installUpdate")
    // After the commit, another installUpdate gives error.
    assertEquals("error", nothing.getString("phase"))
  }

  @Test
  fun anApkThatDiffersFromTheCatalogIsRejected() {
    packages.setCanRequestPackageInstalls(true)
    // The last byte of the served APK is changed, so it no longer matches the catalog.
    server.served = server.served.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
    update("checkUpdate")
    val failed = update("installUpdate")
    assertEquals("error", failed.getString("phase"))
    assertEquals("APKの検証に失敗しました", failed.getString("message"))
    // The install is rejected before any session is created.
    assertTrue(app.activity.packageManager.packageInstaller.mySessions.isEmpty())
  }

  private fun installerResult(result: Intent) {
    val context = RuntimeEnvironment.getApplication()
    val sessionId = context.packageManager.packageInstaller.mySessions.single().sessionId
    // FLAG_NO_CREATE returns only the PendingIntent the app already made for this session, matched
    // by sessionId, action and receiver. FLAG_MUTABLE lets send fill in the extras of result.
    PendingIntent.getBroadcast(
      context, sessionId, Intent(context, UpdateResultReceiver::class.java).setAction("jp.pelveno.meoscope.UPDATE_RESULT"),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    ).send(context, 0, result)
    // Idling once delivers the broadcast to UpdateResultReceiver.
    app.until { true }
  }

  @Test
  fun theInstallersResultIsActedOn() {
    packages.setCanRequestPackageInstalls(true)
    update("checkUpdate")
    update("installUpdate")
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    installerResult(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(confirm.action, started.action)
    // The confirmation intent is started from the application context with NEW_TASK.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    installerResult(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"))
    val reported = update("checkUpdate")
    assertEquals("error", reported.getString("phase"))
    assertEquals("前回の更新を完了できませんでした。再確認してください", reported.getString("message"))
    // The stored failure is reported once; the next check is back to available.
    assertEquals("available", update("checkUpdate").getString("phase"))
  }
}
