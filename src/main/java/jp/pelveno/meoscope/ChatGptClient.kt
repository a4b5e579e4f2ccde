/*
 * Runs an OAuth authorization-code sign-in with PKCE through a loopback HTTP listener, stores each
 * account's tokens in the vault, and sends streamed structured-output requests with the active
 * account's access token. begin creates an Attempt, stores it in pending and returns the authorize
 * URI; await must then be called with that same attempt to accept the redirect, exchange the code,
 * verify the ID token and save the account, while cancelSignIn or close ends it early by clearing
 * pending and closing the socket. Most vault read-modify-write cycles run under the instance
 * monitor. request registers its connection in requests so cancel can disconnect it from another
 * thread, and only one request may run at a time.
 */
package jp.pelveno.meoscope

import android.net.Uri
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/** ChatGPTへのOAuthログイン（ローカルコールバックとPKCE）と直接接続を扱う。 */
class ChatGptClient(private val vault: ChatGptVault) {
    companion object {
        const val ISSUER = "https://auth.openai.com"
        const val RESOURCE = "https://api.openai.com/v1"
        /**
         * status and accessToken take the last space-separated entry of this list and look for it
         * in an account's stored scope string to decide whether the plan grant was given.
         */
        private const val SCOPES = "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct"
    }

    /**
     * Per-sign-in secrets: state is compared with the callback, nonce with the ID token, and
     * verifier is sent at the code exchange; clientId and subject are null for a new account and
     * are set when an existing account signs in again, so await can require the same values.
     */
    data class Attempt(
        val id: String,
        val state: String,
        val nonce: String,
        val verifier: String,
        val clientId: String?,
        val subject: String?,
        val server: ServerSocket,
        val redirect: String,
        val authorize: Uri
    )

    /**
     * Volatile because await loops outside the monitor and must see cancelSignIn or its own
     * finally clearing it; a non-null value blocks begin.
     */
    @Volatile var pending: Attempt? = null
        private set
    /**
     * Maps a request id to its live connection; cancel removes the entry, and the running request
     * notices this through its identity checks against requests[id].
     */
    private val requests = ConcurrentHashMap<String, HttpsURLConnection>()

    /**
     * 32 random bytes in URL-safe base64 without padding gives 43 characters, used for the attempt
     * id, state, nonce and PKCE verifier.
     */
    private fun random() = ByteArray(32).also { SecureRandom().nextBytes(it) }.encode()
    private fun ByteArray.encode() = Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    /**
     * Accepts unpadded input, as found in JWT segments and JWK numbers.
     */
    private fun String.decode() = Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP)
    private fun String.hash(): String = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        .joinToString("") { "".format(it) }

    /**
     * Both keys and values are form-encoded, so {"scope" to "openid profile"} becomes
     * "scope=openid+profile"; used for both the authorize query and POST bodies.
     */
    private fun form(values: Map<String, String>) = values.entries.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches json and is turned into an error like any
     * status outside 200..299.
     */
    private fun connection(url: String): HttpsURLConnection = (URL(url).openConnection() as HttpsURLConnection)
        .also { it.connectTimeout = 20_000; it.readTimeout = 120_000; it.instanceFollowRedirects = false }

    // 名前解決に失敗した場合だけ10秒待って再試行する。
    private fun connected(url: String, prepare: (HttpsURLConnection) -> Unit): HttpsURLConnection {
        // Attempts 0 and 1 wait 10 seconds after a name-resolution failure, so at most 20 seconds
        // pass before attempt 2 throws; any other exception disconnects and is rethrown at once.
        repeat(3) { attempt ->
            val request = connection(url)
            try {
                prepare(request)
                request.connect()
                return request
            } catch (failure: UnknownHostException) {
                request.disconnect()
                if (attempt == 2) throw IllegalStateException("認証先へ接続できません。通信が回復してから再接続してください", failure)
                Thread.sleep(10_000)
            } catch (failure: Exception) {
                request.disconnect()
                throw failure
            }
        }
        // Only here so the function has a final expression; on the third attempt every path
        // returns or throws.
        error("認証先へ接続できません")
    }

    // 応答をJSONとして読み、エラー応答はエラーコードとHTTPステータスを含む例外にする。
    private fun json(connection: HttpsURLConnection): JSONObject {
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val bytes = stream?.use { it.readLimited(2 * 1024 * 1024) } ?: ByteArray(0)
        // Rejects any body longer than 2 MiB, so an oversized reply fails instead of being parsed.
        require(bytes.size <= 2 * 1024 * 1024) { "認証先の応答が大きすぎます" }
        // A body that is not a JSON object becomes an empty object, so error handling falls back
        // to the status-based code.
        val body = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrDefault(JSONObject())
        if (code !in 200..299) {
            // The nested error.code wins, then a top-level "error" string, then "http_<status>"; a
            // 401 with an empty body gives "http_401".
            val errorCode = body.optJSONObject("error")?.optString("code") ?: body.optString("error", "http_$code")
            val parameter = body.optJSONObject("error")?.optString("param").orEmpty()
                .takeIf { it.matches(Regex("")) }
            if (parameter == "reasoning.effort") {
                error("選択した考察の深さはこの接続方式で利用できません。別の深さを選択してください（${errorCode}、HTTP $code")
            }
            // The code is cut to 100 characters; a 400 with code "invalid_request" and param
            // "model" reads "invalid_request / model、HTTP 400".
            error("${errorCode.take(100)}${parameter?.let { " / $it" } ?: ""}、HTTP $code")
        }
        return body
    }

    /**
     * The bearer header is set only when a token is given, and the connection is always
     * disconnected after the body is read.
     */
    private fun get(url: String, token: String? = null): JSONObject =
        connected(url) { request -> token?.let { request.setRequestProperty("Authorization", "Bearer $it") } }
            .let { request -> try { json(request) } finally { request.disconnect() } }

    private fun postForm(url: String, fields: Map<String, String>): JSONObject =
        connected(url) {
            it.requestMethod = "POST"; it.doOutput = true
            it.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }.let { request ->
            try {
                request.outputStream.use { it.write(form(fields).toByteArray()) }
                json(request)
            } finally { request.disconnect() }
        }

    /**
     * Returns null when no entry's id field equals id; a vault without an "accounts" array makes
     * getJSONArray throw.
     */
    private fun JSONObject.account(id: String): JSONObject? =
        getJSONArray("accounts").let { accounts ->
            (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull { it.getString("") == id }
        }

    /**
     * Gives a copy of the account list without tokens: connected means a refresh token is stored,
     * and planEnabled means the stored scope contains the last entry of SCOPES.
     */
    @Synchronized
    fun status(): JSONObject {
        val json = vault.read()
        val accounts = json.getJSONArray("accounts")
        val connected = JSONArray().apply {
            repeat(accounts.length()) { index ->
                val account = accounts.getJSONObject(index)
                put(
                    JSONObject()
                        .put("", account.getString(""))
                        .put("label", account.getString("label"))
                        .put("email", account.optString("email"))
                        .put("connected", account.has("refresh_token"))
                        .put(
                            "planEnabled",
                            account.optString("scope").split(' ')
                                .contains(SCOPES.substringAfterLast(' '))
                        )
                )
            }
        }
        return JSONObject()
            .put("accounts", connected)
            .put("activeId", json.optString("activeId"))
            .put("pending", pending != null)
            .put("planWelcomeSeen", json.optBoolean("planWelcomeSeen"))
    }

    @Synchronized
    fun acknowledgePlanUsage() {
        val json = vault.read()
        json.put("planWelcomeSeen", true)
        vault.write(json)
    }

    @Synchronized
    fun select(id: String) {
        val json = vault.read()
        require(json.account(id) != null) { "" }
        json.put("activeId", id)
        vault.write(json)
    }

    @Synchronized
    fun begin(id: String?): Attempt {
        check(pending == null) { "前のログインを完了または取り消してください" }
        val json = vault.read()
        // A blank id means a new account; a non-blank id must name a stored account, whose
        // client_id and subject then bind the attempt.
        val current = id?.takeIf { it.isNotBlank() }?.let { checkNotNull(json.account(it)) { "" } }
        // Port 0 asks for a free ephemeral port with a backlog of 4; the ten-minute accept timeout
        // makes await throw and release the attempt if nobody returns.
        val server = ServerSocket(0, 4, InetAddress.getByName(""))
        server.soTimeout = 10 * 60_000
        val redirect = "http://127.0.0.1:${server.localPort}/auth/callback"
        val state = random()
        val nonce = random()
        val verifier = random()
        val parameters = mutableMapOf(
            "client_id" to (current?.getString("client_id") ?: "dynamic_agent_client"),
            "ext_agent_host_id" to json.getString("hostId"),
            "response_type" to "code",
            "redirect_uri" to redirect,
            "scope" to SCOPES,
            "resource" to RESOURCE,
            "state" to state,
            "nonce" to nonce,
            "code_challenge_method" to "",
            "code_challenge" to MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)).encode()
        )
        // A new account gets an agent name hint; an existing one gets id_token_hint and login_hint
        // only when those values are stored and not blank.
        if (current == null) {
            parameters["agent_name_hint"] = "meoscope"
        } else {
            current.optString("id_token").takeIf(String::isNotBlank)?.let { parameters["id_token_hint"] = it }
            current.optString("email").takeIf(String::isNotBlank)?.let { parameters["login_hint"] = it }
        }
        val authorize = Uri.parse("$ISSUER/api/accounts/authorize?${form(parameters)}")
        // pending is set before returning, so a second begin fails until await finishes or
        // cancelSignIn runs.
        return Attempt(
            random(), state, nonce, verifier, current?.getString("client_id"),
            current?.getString("subject"), server, redirect, authorize
        ).also { pending = it }
    }

    /**
     * Blocks the caller and runs without the monitor: it keeps accepting connections while pending
     * is this attempt, answers mismatched requests with 400 and keeps waiting, and returns after
     * one valid callback is saved or throws on any failure.
     */
    fun await(attempt: Attempt, onCallback: () -> Unit = {}) {
        try {
            while (pending === attempt) {
                val completed = attempt.server.accept().use { socket ->
                    socket.soTimeout = 5_000
                    val input = socket.getInputStream()
                    val line = StringBuilder()
                    // Reads the request line byte by byte up to 8192 characters, stopping at LF;
                    // "GET /auth/callback?code=x&state=y HTTP/1.1" gives the target
                    // "/auth/callback?code=x&state=y".
                    while (line.length < 8192) {
                        val value = input.read()
                        if (value < 0 || value == '\n'.code) break
                        line.append(value.toChar())
                    }
                    val target = line.toString().trimEnd('\r').split(' ').getOrNull(1)
                    val callback = target?.let { Uri.parse("http://127.0.0.1$it") }
                    // Valid only for a GET to the exact callback path with exactly one state
                    // parameter equal to the attempt's state; MessageDigest.isEqual compares the
                    // bytes in constant time.
                    val valid = callback != null && line.split(' ').firstOrNull() == "GET" &&
                        callback.path == "/auth/callback" && callback.getQueryParameters("state").size == 1 &&
                        MessageDigest.isEqual(
                            callback.getQueryParameter("state")!!.toByteArray(), attempt.state.toByteArray()
                        )
                    val page = ("<!doctype html><meta charset=utf-8><title>meoscope</title><p>" +
                        if (valid) "ChatGPTの認証結果を確認しています。meoscopeへ戻ってください。"
                        else "認証要求が一致しません。meoscopeからログインを開始してください。") + ""
                    val bytes = page.toByteArray()
                    // The browser gets its reply before the token exchange starts, so the page
                    // does not wait on network calls.
                    socket.getOutputStream().use {
                        it.write(
                            ("HTTP/1.1 ${if (valid) "" else "400 Bad Request"}\r\n" +
                                "Content-Type: text/html; charset=utf-8\r\nCache-Control: no-store\r\n" +
                                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray()
                        )
                        it.write(bytes)
                    }
                    // A mismatched request ends only this connection; the loop goes on accepting.
                    if (!valid) return@use false
                    // Called after the reply is sent and the state has matched, before the error
                    // check and the token exchange.
                    onCallback()
                    require(callback!!.getQueryParameter("error") == null) { "" }
                    // A client_id in the callback takes priority over the stored one; it must not
                    // be the placeholder and, for an existing account, must equal the stored id.
                    val clientId = callback.getQueryParameter("client_id") ?: attempt.clientId
                    checkNotNull(clientId) { "" }
                    require(clientId != "dynamic_agent_client" && clientId.matches(Regex(""))) { "" }
                    require(attempt.clientId == null || clientId == attempt.clientId) { "" }
                    val code = callback.getQueryParameter("code") ?: error("認証コードがありません")
                    // The code is exchanged together with the verifier and the same redirect_uri
                    // that begin sent.
                    val token = postForm("$ISSUER/api/accounts/oauth/token", mapOf(
                        "grant_type" to "authorization_code", "client_id" to clientId,
                        "code" to code, "code_verifier" to attempt.verifier,
                        "redirect_uri" to attempt.redirect, "resource" to RESOURCE
                    ))
                    val claims = verifyIdToken(token.getString("id_token"), clientId, attempt.nonce)
                    // When an existing account signs in again, the token's subject must match the
                    // stored one, so a different user cannot overwrite it.
                    if (attempt.subject != null) require(claims.getString("sub") == attempt.subject) { "" }
                    synchronized(this) {
                        // Checked under the monitor after the network calls, so a cancelSignIn
                        // during the exchange throws here and nothing is saved; the vault is read
                        // again for the same reason.
                        check(pending === attempt) { "ログインを取り消しました" }
                        val latest = vault.read()
                        // The stored id is derived from client id and subject, so signing in again
                        // with the same pair updates the existing entry instead of adding another.
                        val storedId = "$clientId|${claims.getString("sub")}".hash()
                        val account = latest.account(storedId) ?: JSONObject().apply {
                            put("", storedId); put("client_id", clientId); put("subject", claims.getString("sub"))
                            latest.getJSONArray("accounts").put(this)
                        }
                        account.put("email", claims.optString("email"))
                        // The label combines the email with the last six characters of the client
                        // id.
                        account.put("label", claims.optString("email", "") + "" + clientId.takeLast(6))
                        saveTokens(account, token)
                        latest.put("activeId", storedId)
                        vault.write(latest)
                    }
                    true
                }
                if (completed) return
            }
        } finally {
            attempt.server.close()
            // Clears pending only if it still holds this attempt, so a newer attempt started after
            // a cancel is left alone.
            synchronized(this) { if (pending === attempt) pending = null }
        }
    }

    @Synchronized
    fun cancelSignIn() {
        val current = pending
        // Clearing pending first makes await's loop and its check under the monitor fail; closing
        // the socket makes a blocked accept throw.
        pending = null
        current?.server?.close()
    }

    /**
     * Requires three dot-separated segments and at most 64 KiB, fetches the key set on every call,
     * picks the RSA key named by the header, checks the signature over "header.payload", then
     * checks the claims and returns the payload.
     */
    fun verifyIdToken(jwt: String, clientId: String, nonce: String?): JSONObject {
        val parts = jwt.split('.')
        require(parts.size == 3 && jwt.length <= 64 * 1024) { "ID tokenの形式が不正です" }
        val header = JSONObject(parts[0].decode().toString(Charsets.UTF_8))
        require(header.getString("") == "") { "ID tokenの署名方式が不正です" }
        val keys = get("$ISSUER/.well-known/jwks.json").getJSONArray("keys")
        val key = (0 until keys.length()).map { keys.getJSONObject(it) }
            .firstOrNull { it.optString("") == header.getString("") && it.optString("") == "RSA" }
            ?: error("ID tokenの署名鍵がありません")
        require(!key.has("") || key.getString("") == "") { "署名鍵の方式が一致しません" }
        val rsa = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(
                BigInteger(1, key.getString("").decode()),
                BigInteger(1, key.getString("").decode())
            )
        )
        val signature = Signature.getInstance("")
        signature.initVerify(rsa)
        signature.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        require(signature.verify(parts[2].decode())) { "ID tokenの署名が一致しません" }
        val payload = JSONObject(parts[1].decode().toString(Charsets.UTF_8))
        val audience = payload.get("")
        // Allows 30 seconds of clock skew: at now 1000 s a token with exp 980 still passes because
        // 980 > 970. A list-valued audience must contain the client id, and with more than one
        // entry another claim must equal it; nonce is checked only when one is given, which is not
        // the case on refresh.
        require(
            payload.getString("") == ISSUER && (
                audience == clientId || audience is JSONArray &&
                    (0 until audience.length()).any { audience.getString(it) == clientId }
                ) &&
                payload.getLong("exp") > System.currentTimeMillis() / 1_000 - 30 &&
                payload.optLong("", 0) <= System.currentTimeMillis() / 1_000 + 30 &&
                payload.getString("sub").isNotBlank() &&
                (audience !is JSONArray || audience.length() <= 1 ||
                    payload.optString("") == clientId) &&
                (nonce == null || payload.optString("nonce") == nonce)
        ) { "ID tokenのアカウント・期限・nonceが一致しません" }
        return payload
    }

    private fun saveTokens(account: JSONObject, token: JSONObject) {
        // A refresh response without a new refresh_token keeps the stored one, because only keys
        // present in the response are copied.
        require(
            token.getString("token_type").equals("Bearer", true) &&
                token.getString("access_token").isNotBlank() && token.getLong("expires_in") > 0
        ) { "" }
        listOf("access_token", "refresh_token", "id_token", "scope").forEach { key ->
            if (token.has(key)) account.put(key, token.getString(key))
        }
        // expiresAt is in milliseconds: expires_in 3600 gives now + 3,600,000.
        account.put("expiresAt", System.currentTimeMillis() + token.getLong("expires_in") * 1_000)
    }

    @Synchronized
    private fun accessToken(): String {
        val json = vault.read()
        val account = checkNotNull(json.account(json.optString("activeId"))) { "" }
        require(account.has("refresh_token")) { "" }
        // Refreshes when the token expires within 60 seconds or expiresAt is missing (read as 0);
        // the monitor keeps two callers from refreshing at once.
        if (account.optLong("expiresAt") < System.currentTimeMillis() + 60_000) {
            val token = postForm("$ISSUER/api/accounts/oauth/token", mapOf(
                "grant_type" to "refresh_token", "client_id" to account.getString("client_id"),
                "refresh_token" to account.getString("refresh_token"), "resource" to RESOURCE
            ))
            if (token.has("id_token")) {
                val claims = verifyIdToken(token.getString("id_token"), account.getString("client_id"), null)
                require(claims.getString("sub") == account.getString("subject")) { "" }
            }
            saveTokens(account, token)
            // The account object lives inside json, so writing json persists the refreshed tokens.
            vault.write(json)
        }
        // Checked after any refresh, so a refreshed scope that lacks the plan entry fails here.
        require(account.optString("scope").split(' ')
            .contains(SCOPES.substringAfterLast(' '))
        ) { "" }
        return account.getString("access_token")
    }

    fun models(): JSONObject {
        // Each call goes through accessToken and may refresh tokens.
        return get("https://api.openai.com/v1/models", accessToken())
    }

    private fun checkActive(cancelled: AtomicBoolean) {
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            throw IllegalStateException("AI処理を取り消しました")
        }
    }

    /**
     * Sends one streamed structured-output request and returns the result read from the stream,
     * passing each event to event; cancel(id) or the cancelled flag stops it at the next check.
     */
    fun request(
        id: String,
        model: String,
        effort: String,
        input: JSONArray,
        instructions: String,
        schema: JSONObject,
        cancelled: AtomicBoolean,
        event: (JSONObject) -> Unit
    ): JSONObject {
        checkActive(cancelled)
        require(id.matches(Regex("")) &&
            model in setOf("gpt-6-astra", "") &&
            effort in setOf("", "max", "ultra")
        ) { "指定されたモデル・推論強度を利用できません" }
        // Listed in the accepted set but always rejected here with its own message.
        require(effort != "ultra") {
            "UltraはAndroidの公開接続方式では利用できません。xhighまたはmaxを明示的に選択してください"
        }
        require(instructions.length <= 20_000 && input.toString().length <= 1_000_000 &&
            schema.toString().length <= 100_000) { "AIへの入力が上限を超えています" }
        val connection = connection("https://api.openai.com/v1/responses")
        connection.readTimeout = 240_000
        // The connection is registered before any network call, so cancel can disconnect it from
        // the start; a second concurrent request fails here.
        synchronized(requests) {
            check(requests.isEmpty()) { "分析は1件ずつ実行してください" }
            requests[id] = connection
        }
        try {
            checkActive(cancelled)
            val token = accessToken()
            checkActive(cancelled)
            // An identity check rather than a presence check: cancel removes the entry, so a
            // mismatch means this request was cancelled.
            check(requests[id] === connection) { "AI処理を取り消しました" }
            // 一覧に表示されるモデルだけを利用する。
            val models = models().getJSONArray("models")
            checkActive(cancelled)
            // Only a model listed with visibility "list" for this account may be used.
            require(
                (0 until models.length()).any {
                    models.getJSONObject(it).optString("slug") == model &&
                        models.getJSONObject(it).optString("visibility") == "list"
                }
            ) { "指定したGPTモデルを利用できません。接続と契約を確認してください" }
            check(requests[id] === connection) { "AI処理を取り消しました" }
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "text/event-stream")
            val body = JSONObject()
                .put("model", model).put("input", input).put("instructions", instructions)
                .put("reasoning", JSONObject().put("effort", effort))
                .put(
                    "text", JSONObject().put(
                        "format",
                        JSONObject().put("type", "json_schema").put("name", "market_insights")
                            .put("strict", true).put("schema", schema)
                    )
                )
                .put("tools", JSONArray().put(JSONObject().put("type", "web_search")))
                .put("store", false).put("stream", true)
            checkActive(cancelled)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // On a non-2xx status json reads the error body and always throws, so execution stops
            // here.
            if (connection.responseCode !in 200..299) json(connection)
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                readChatGptResponse(reader, {
                    checkActive(cancelled)
                    // cancelで接続が外された場合は取り消しとして扱う。
                    check(requests[id] === connection) { "AI処理を取り消しました" }
                }, event)
            }
        } finally {
            // Removes the entry only if it still maps to this connection, and always disconnects.
            requests.remove(id, connection)
            connection.disconnect()
        }
    }

    /**
     * Disconnecting makes the running request fail on I/O, or fail its next identity check.
     */
    fun cancel(id: String) { requests.remove(id)?.disconnect() }

    @Synchronized
    fun signOut(id: String): Boolean {
        // Refuses while a request runs, so its token is not removed mid-use.
        check(requests.isEmpty()) { "分析を中止してから接続を解除してください" }
        val json = vault.read()
        val account = checkNotNull(json.account(id)) { "" }
        // Counts as revoked when no refresh token is stored; otherwise the discovery document must
        // name the expected issuer and endpoint, and any failure is swallowed so local tokens are
        // cleared either way.
        val revoked = !account.has("refresh_token") || runCatching {
            val configuration = get("$ISSUER/.well-known/openid-configuration")
            val endpoint = configuration.getString("revocation_endpoint")
            require(
                configuration.getString("issuer") == ISSUER &&
                    endpoint == "$ISSUER/api/accounts/oauth/revoke"
            )
            postForm(endpoint, mapOf(
                "token" to account.getString("refresh_token"), "token_type_hint" to "refresh_token",
                "client_id" to account.getString("client_id")
            ))
        }.isSuccess
        // The account entry, with its client_id and subject, stays so the account can be connected
        // again; only tokens and expiry are removed.
        listOf("access_token", "refresh_token", "id_token", "scope", "expiresAt").forEach { account.remove(it) }
        vault.write(json)
        return revoked
    }

    /** 通信中の分析も含め、アプリが持つ一時的なTCP接続を解放する。 */
    fun close() {
        cancelSignIn()
        // Copies the keys first because cancel removes entries while iterating.
        requests.keys.toList().forEach(::cancel)
    }
}
