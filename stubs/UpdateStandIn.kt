// Stand-in for the update server (app.example) that MeoscopeUpdate calls: it serves a release APK
// built by aapt from stubs/update-apk/AndroidManifest.xml and signed by jarsigner with the
// stand-in release key stubs/apk-signer.p12, and a catalog describing it, signed with the Ed25519
// key stubs/update_private_key. Served through HttpsStandIn.
package jp.pelveno.meoscope.stubs

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers an app.example handler serving a signed catalog and the bytes in served, with 404 for
 * other paths. Each request rebuilds the catalog from the built APK's SHA-512 and size and the
 * manifest's version, signed with Ed25519; tamper adds a space after signing.
 */
class UpdateStandIn(standIn: HttpsStandIn) {
  /** The bytes that the APK's URL serves; the catalog always describes [apk]. */
  var served: ByteArray = apk.readBytes()

  /** When set, the payload is changed after it was signed. */
  var tamper = false

  init {
    standIn.hosts["app.example"] = { exchange ->
      when (exchange.requestURI.path) {
        "/releases/android/catalog.json" -> HttpsStandIn.send(exchange, 200, catalog().toString())
        "/releases/android/${apk.name}" -> HttpsStandIn.send(exchange, 200, served, "application/vnd.android.package-archive")
        else -> HttpsStandIn.send(exchange, 404, "{}")
      }
    }
  }

  private fun catalog(): JSONObject {
    val bytes = apk.readBytes()
    val payload = JSONObject().put("platform", "android").put("channel", "stable")
      .put("version", manifestValue("versionName")).put("versionCode", manifestValue("versionCode").toLong())
      .put("files", JSONArray().put(JSONObject()
        .put("name", apk.name)
        .put("url", "https://app.example/releases/android/${apk.name}")
        .put("sha512", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(bytes)))
        .put("size", bytes.size)))
      .toString()
    val key = KeyFactory.getInstance("Ed25519")
      .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(File("stubs/update_private_key").readText().trim())))
    val signature = Signature.getInstance("Ed25519").apply { initSign(key); update(payload.toByteArray()) }.sign()
    return JSONObject()
      .put("payload", if (tamper) payload.replace("\"stable\"", "\"stable\" ") else payload)
      .put("signature", Base64.getEncoder().encodeToString(signature))
  }

  companion object {
    private val manifest = File("stubs/update-apk/AndroidManifest.xml")

    fun manifestValue(name: String) = Regex("android:$name=\"([^\"]+)\"").find(manifest.readText())!!.groupValues[1]

    /** The release APK, built once. */
    val apk: File by lazy {
      val target = File("target/stand-in/meoscope-${manifestValue("versionName")}.apk")
      target.parentFile.mkdirs()
      run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", target.path)
      run(
        File(System.getProperty("java.home"), "bin/jarsigner").path, "-keystore", "stubs/apk-signer.p12",
        "-storetype", "PKCS12", "-storepass", "stand-in", target.path, "apk-signer"
      )
      target
    }

    private fun run(vararg command: String) {
      val process = ProcessBuilder(*command).redirectErrorStream(true).start()
      val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
      check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }
  }
}
