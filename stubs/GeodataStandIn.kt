// Stand-in for the geodata servers that MeoscopeLocal.fetchData calls: place search
// (nominatim.openstreetmap.org/search, jsonv2 form) answered from stubs/places.json, and the
// competitor query servers (overpass-api.de, overpass.private.coffee /api/interpreter) answered
// from stubs/competitors.json. Served through HttpsStandIn.
package jp.pelveno.meoscope.stubs

import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object GeodataStandIn {
  private val places by lazy { JSONArray(File("stubs/places.json").readText()) }
  private val elements by lazy { JSONArray(File("stubs/competitors.json").readText()) }

  fun install(standIn: HttpsStandIn) {
    standIn.hosts["nominatim.openstreetmap.org"] = { exchange ->
      val query = exchange.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
        .associate { it[0] to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
      HttpsStandIn.send(exchange, 200, search(query["q"].orEmpty(), query["limit"]?.toIntOrNull() ?: 10).toString())
    }
    val interpreter: (com.sun.net.httpserver.HttpExchange) -> Unit = { exchange ->
      val form = String(exchange.requestBody.readAllBytes(), Charsets.UTF_8)
      val data = URLDecoder.decode(form.removePrefix("data="), "UTF-8")
      HttpsStandIn.send(exchange, 200, JSONObject().put("elements", competitors(data)).toString())
    }
    standIn.hosts["overpass-api.de"] = interpreter
    standIn.hosts["overpass.private.coffee"] = interpreter
  }

  /** Places whose name or address holds every word of the query. */
  fun search(query: String, limit: Int): JSONArray {
    val words = query.lowercase().split(Regex("[\\s,、]+")).filter { it.isNotEmpty() }
    val found = JSONArray()
    for (index in 0 until places.length()) {
      val place = places.getJSONObject(index)
      val text = (place.getString("display_name") + " " + place.getJSONObject("address")).lowercase()
      if (words.isNotEmpty() && words.all { it in text } && found.length() < limit) found.put(place)
    }
    return found
  }

  /** Elements whose tags match one of the query's ["key"="value"] filters. */
  fun competitors(query: String): JSONArray {
    // Any one matching filter keeps an element, and clauses such as (around:...) are ignored.
    // Overpass, unlike this stub, requires every filter of a statement and its area.
    val filters = Regex("\\[\"?([\\w:]+)\"?=\"?([^\"\\]]+)\"?]").findAll(query).map { it.groupValues[1] to it.groupValues[2] }.toList()
    val found = JSONArray()
    for (index in 0 until elements.length()) {
      val element = elements.getJSONObject(index)
      val tags = element.getJSONObject("tags")
      if (filters.any { (key, value) -> tags.optString(key) == value }) found.put(element)
    }
    return found
  }
}
