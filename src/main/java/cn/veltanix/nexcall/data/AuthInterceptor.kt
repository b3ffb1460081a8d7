/*
 * OkHttp interceptor that reads the token afresh on every request, so a new or cleared login
 * applies to the next call.
 */
package cn.veltanix.nexcall.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds "Authorization: Bearer <token>" when the provider yields a non-blank token.
 */
class AuthInterceptor(
    private val tokenProvider: () -> String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenProvider()
        val request = if (token.isNullOrBlank()) {
            chain.request()
        } else {
            // header() replaces any Authorization value already set on the request.
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        }
        return chain.proceed(request)
    }
}
