package com.pellebex.infra.netio

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Builds the OkHttp client of every request, with the platform's certificate and host name checks.
 */
object SelfSigningClientBuilder {

    fun createClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
    }
}
