/*
 * Holds the base URL and API key that Activation and PeasApi read on every request. configure
 * replaces both at once.
 */
package com.renrarex.peas

/**
 * App-wide SDK configuration, set with [configure].
 */
internal object PeasConfig {
    var baseUrl: String = "https://service.example"
        private set
    var apiKey: String = ""
        private set

    fun configure(baseUrl: String, apiKey: String) {
        this.baseUrl = baseUrl.trimEnd('/')
        this.apiKey = apiKey
    }
}
