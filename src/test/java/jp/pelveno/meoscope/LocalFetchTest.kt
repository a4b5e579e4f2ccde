/*
 * Exercises MeoscopeLocal.fetchData over HTTPS handlers registered by GeodataStandIn. It covers
 * cached place search with spacing between requests, the retry of a competitor query after 503, an
 * immediate failure on 400, cancellation during a retry, and refusal of bad arguments. The tests
 * count the requests the server recorded to prove caching, retrying and early rejection.
 */
package jp.pelveno.meoscope

import jp.pelveno.meoscope.stubs.GeodataStandIn
import jp.pelveno.meoscope.stubs.HttpsStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoServiceWorkers::class, RecordingWebView::class])
class LocalFetchTest {
  /**
   * The geodata handlers are registered before the harness starts the activity.
   */
  private val standIn = HttpsStandIn().also(GeodataStandIn::install)
  private val app = BridgeHarness()
  private var ids = 0

  @After
  fun close() = standIn.close()

  private fun fetch(kind: String, query: String) = app.send(
    "MeoscopeLocal", "fetchData",
    JSONObject().put("id", "00000000-0000-4000-8000-00000000000${++ids}").put("kind", kind).put("query", query)
  )

  @Test
  fun searchReturnsMatchingPlacesCachesThemAndKeepsSearchesApart() {
    val start = System.currentTimeMillis()
    val first = app.await(fetch("search", "渋谷")).single()
    val places = JSONArray(first.getJSONObject("data").getString("text"))
    assertEquals(listOf("渋谷駅", "渋谷区"), (0 until places.length()).map { places.getJSONObject(it).getString("name") })
    val again = app.await(fetch("search", "渋谷")).single()
    assertEquals(first.getJSONObject("data").toString(), again.getJSONObject("data").toString())
    // The repeated query is answered from the cache: still one request, with the same data.
    assertEquals(1, standIn.requests.size)
    assertTrue(standIn.requests[0].startsWith("GET nominatim.openstreetmap.org /search?"))
    app.await(fetch("search", "梅田"))
    assertEquals(2, standIn.requests.size)
    // The second, different search adds a request, and the whole test takes at least 1.1 s, so the
    // search requests were spaced apart.
    assertTrue(System.currentTimeMillis() - start >= 1_100)
  }

  @Test
  fun competitorsRetryOnTheNextEndpointAfter503() {
    val events = app.listen("MeoscopeLocal", "responseEvent")
    // The next request to the server is expected to fail with this status.
    standIn.failures.add(503)
    val answer = app.await(fetch("competitors", "[out:json];node[\"amenity\"=\"cafe\"](around:500,35.658,139.701);out;")).single()
    val elements = JSONObject(answer.getJSONObject("data").getString("text")).getJSONArray("elements")
    assertEquals(2, elements.length())
    val retry = app.events(events).single().getJSONObject("event")
    assertEquals("data.retry", retry.getString("type"))
    // The retry event names the status and the attempt, here 2 of 3.
    assertTrue(retry.getString("detail"), retry.getString("detail").contains("HTTP 503") && retry.getString("detail").contains("（2/3）"))
    assertEquals(2, standIn.requests.count { it.startsWith("POST overpass-api.de /api/interpreter") })
  }

  @Test
  fun aStatusThatIsNotRetriableFailsAtOnce() {
    standIn.failures.add(400)
    val answer = app.await(fetch("competitors", "node[\"shop\"=\"bakery\"];out;")).single()
    // A 400 is not retried. The message says the geodata could not be fetched and that the same
    // conditions can be tried again.
    assertEquals("地理データを取得できません（HTTP 400）。同じ条件で再試行できます", answer.getJSONObject("error").getString("message"))
    assertEquals(1, standIn.requests.size)
  }

  @Test
  fun cancelStopsARunningFetch() {
    val events = app.listen("MeoscopeLocal", "responseEvent")
    standIn.failures.add(503)
    val callback = fetch("competitors", "node[\"amenity\"=\"cafe\"];out;")
    // Waiting for the retry event puts the cancel inside the retry, after the first failed
    // request.
    app.await(events)
    // ids was not advanced, so this is the id of the fetch just started.
    assertTrue(app.call("MeoscopeLocal", "cancel", JSONObject().put("id", "00000000-0000-4000-8000-00000000000$ids")).getBoolean("success"))
    val answer = app.await(callback).single()
    assertFalse(answer.getBoolean("success"))
    // The cancelled fetch fails with "fetch cancelled" and makes no further request.
    assertEquals("取得を中止しました", answer.getJSONObject("error").getString("message"))
    assertEquals(1, standIn.requests.size)
  }

  @Test
  fun rejectsAWrongKindOrAOneCharacterQuery() {
    for ((kind, query) in listOf("weather" to "渋谷", "search" to "渋")) {
      val answer = app.await(fetch(kind, query)).single()
      assertEquals("取得条件が不正です", answer.getJSONObject("error").getString("message"))
    }
    // Both bad fetches are refused before any request goes out.
    assertTrue(standIn.requests.isEmpty())
  }
}
