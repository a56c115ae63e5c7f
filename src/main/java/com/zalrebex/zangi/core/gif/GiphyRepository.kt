/*
 * Builds Giphy REST requests from a search text and an offset and runs them one at a time on a
 * single background thread. The parsed results go to the completion on the main thread. request
 * appends the api key to the path, reads the whole body as JSON and lets the caller's lambda shape
 * it. Any network, HTTP or JSON error yields null instead. Each GIF object becomes a GiphyResult
 * whose frame sits at the origin with the GIF's size.
 */
package com.zalrebex.zangi.core.gif

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/** GiphyApi over Giphy's REST API (base URL from the system property zangi.giphy.url). */
class GiphyRepository : GiphyApi {

    override fun searchGifs(text: String, skip: Int, completion: (List<GiphyResult>?) -> Unit) {
        // Empty text asks for trending GIFs. The path ends in ? or &, so the parameters that
        // follow join correctly; e.g. text cat with skip 50 gives search?q=cat&limit=25&offset=50.
        val query = if (text.isEmpty()) "trending?" else "search?q=" + URLEncoder.encode(text, "UTF-8") + "&"
        request(query + "limit=$PAGE&offset=$skip", completion) { json ->
            val data = json.getJSONArray("data")
            (0 until data.length()).map { parse(data.getJSONObject(it)) }
        }
    }

    override fun getGifById(id: String, completion: (GiphyResult?) -> Unit) {
        // The id goes into the path unencoded.
        request("$id?", completion) { json -> parse(json.getJSONObject("data")) }
    }

    private fun <T> request(path: String, completion: (T?) -> Unit, parse: (JSONObject) -> T) {
        executor.execute {
            val result = try {
                val conn = URL("$BASE/$path&api_key=$KEY").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                try {
                    // HttpURLConnection's inputStream throws for error statuses, so those end in
                    // the catch and the completion receives null.
                    parse(JSONObject(conn.inputStream.bufferedReader().readText()))
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                null
            }
            mainHandler.post { completion(result) }
        }
    }

    private fun parse(o: JSONObject): GiphyResult {
        val images = o.optJSONObject("images") ?: JSONObject()
        // Prefers the fixed_height rendition, then original, then an empty object whose missing
        // fields give an empty URL and zero size.
        val full = images.optJSONObject("fixed_height") ?: images.optJSONObject("original") ?: JSONObject()
        val thumb = images.optJSONObject("fixed_height_still") ?: full
        // The API sends sizes as strings; text that is not a number becomes 0.
        val w = full.optString("width", "0").toFloatOrNull() ?: 0f
        val h = full.optString("height", "0").toFloatOrNull() ?: 0f
        return GiphyResult(o.optString("id"), full.optString("url"), thumb.optString("url"), w, h, FloatRect(0f, 0f, w, h))
    }

    companion object {
        private const val PAGE = 25
        private const val KEY = "zangi"
        /**
         * A getter, so the property is read on every request and a value set later applies to the
         * calls after it.
         */
        private val BASE: String get() = System.getProperty("zangi.giphy.url", "https://api.giphy.com/v1/gifs")
        private val executor = Executors.newSingleThreadExecutor()
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}
