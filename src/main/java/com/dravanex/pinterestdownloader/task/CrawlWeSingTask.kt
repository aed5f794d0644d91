/*
 * An AsyncTask that fetches a page with Jsoup in the background and extracts the JSON object from
 * the inline script that contains window.__DATA__. The CrawImp listener is told when work starts
 * and then gets either the link with the extracted text or an error code. The error and link
 * fields carry state from doInBackground to onPostExecute. expand opens an unproxied connection,
 * trims the resolved URL and records its failures in the same error field.
 */
package com.dravanex.pinterestdownloader.task

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import org.jsoup.Jsoup
import org.jsoup.select.Elements

class CrawlWeSingTask(var context: Context, var mCrawImp: CrawImp) :
    AsyncTask<String, Unit, String>() {
    val TAG = "CrawlWeSingTask"

    /**
     * startCrawl is called from onPreExecute, and successCrawl or errorCrawl from onPostExecute,
     * both on the main thread.
     */
    interface CrawImp {
        fun startCrawl()
        fun successCrawl(link: String, result: String)
        fun errorCrawl(error: Int)
    }

    companion object {
        const val SUCCESS = 0
        const val ERROR_UNKNOW = 1
        const val ERROR_EMPTY_LINK = 2
        const val ERROR_PROCESS_LINK = 3
        const val ERROR_PROCESS_JSOUP = 4
        const val ERROR_PROCESS_JSON = 5
        const val ERROR_NOT_PINTEREST = 6
        const val ERROR_INTERNET = 7
    }

    /**
     * Holds one of the ERROR_ codes; stays SUCCESS unless a failure is recorded.
     */
    var error = SUCCESS
    var link = ""

    override fun onPreExecute() {
        super.onPreExecute()
        mCrawImp.startCrawl()
    }

    override fun doInBackground(vararg params: String): String {
        var data = ""
        try {
            // Only the first parameter is read; with none, the index error is caught below as
            // ERROR_PROCESS_JSOUP.
            link = params[0]
            Log.d(TAG, "shortenedUrl : $link")
            // Blank input skips the request; the empty result then goes to errorCrawl with
            // ERROR_EMPTY_LINK.
            if (link != "" && link.isNotEmpty()) {
                Log.d(TAG, "Real link : $link")

                val connection = Jsoup.connect(link)
                connection.userAgent("Mozilla/5.0")
                // The timeout is in milliseconds, so the fetch gives up after ten seconds and ends
                // in the outer catch.
                connection.timeout(10000)

                val doc = connection.get()
                val scripts: Elements = doc.select("script")
                if (scripts != null) {
                    // Only the first script holding the page data is used
                    for (element in scripts) {
                        if (element.html().contains("window.__DATA__")) {
                            try {
                                // Takes from the first brace up to, but not including, the last
                                // character, so 'window.__DATA__ = {"a":1};' gives '{"a":1}'. With
                                // no brace, substring throws, data stays empty and errorCrawl gets
                                // the current error value.
                                data =
                                    element.html().substring(element.html().indexOf("{", 0),element.html().length-1)
                            } catch (e: Exception) {
                                Log.e(TAG, "Get data error : $e")
                            }
                            break
                        }
                    }
                }

            } else {
                Log.d(TAG, "Real link is null or empty")
                error = ERROR_EMPTY_LINK
            }

        } catch (e: Exception) {
            Log.e(TAG, "Parse json error : $e")
            error = ERROR_PROCESS_JSOUP
        }
        return data
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // An empty result goes to errorCrawl with whatever code error holds, and that is SUCCESS
        // if no step set another.
        if (result != null && result.isNotEmpty()) {
            mCrawImp.successCrawl(link, result)
        } else {
            mCrawImp.errorCrawl(error)
        }
    }

    @Throws(IOException::class)
    fun expand(shortenedUrl: String): String {
        val url = URL(shortenedUrl)
        // open connection
        val conn = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        conn.connectTimeout = 10000

        var link = ""
        try {
            // Reading responseCode sends the request, so network failures surface here and the
            // outer catches map them to error codes.
            val responseCode = conn.responseCode
            Log.d(TAG, "Status : $responseCode")
            // Any status other than 200 leaves link empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                conn.instanceFollowRedirects = false
                if (conn.url != null) {
                    val realURL: String = conn.url.toString()
                    try {
                        // Cuts at the first slash at or after index 30 and keeps the scheme, the
                        // host and the start of the path; with no slash there, substring throws
                        // and the catch below handles it.
                        link = realURL.substring(0, realURL.indexOf("/", 30))
                    } catch (e: UnknownHostException) {
                        link = realURL
                        Log.e(TAG, "Error host: $e")
                        error = ERROR_INTERNET
                    } catch (e: TimeoutException) {
                        link = realURL
                        Log.e(TAG, "Error timeout: $e")
                        error = ERROR_INTERNET
                    } catch (e: Exception) {
                        // On failure the full URL is returned
                        link = realURL
                        Log.e(TAG, "Real link error : $e")
                        error = ERROR_PROCESS_LINK
                    }
                }
            } else {
                Log.d(TAG, "Status : $responseCode")
            }

        } catch (e: UnknownHostException) {
            Log.e(TAG, "Error host: $e")
            error = ERROR_INTERNET
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Error timeout: $e")
            error = ERROR_INTERNET
        } catch (e: Exception) {
            Log.e(TAG, "Real link error : $e")
            error = ERROR_PROCESS_LINK
        } finally {
            // Runs on every path, failures included.
            conn.disconnect()
        }

        return link
    }
}
