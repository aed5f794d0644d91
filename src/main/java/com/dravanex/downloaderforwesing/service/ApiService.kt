/*
 * Retrofit interface where callers pass the whole URL: one GET returns a parsed WeSingVideo
 * stream, one streamed GET returns the raw body.
 */
package com.dravanex.downloaderforwesing.service

import com.dravanex.downloaderforwesing.entity.WeSingVideo
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {

    @GET
    fun crawlUrl(@Url url: String): Observable<WeSingVideo>

    @Streaming
    @GET
    fun downloadFile(@Url url: String):  Call<ResponseBody>

}
