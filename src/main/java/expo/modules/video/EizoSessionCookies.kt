package expo.modules.video

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Hands the WebView's session cookies to the native media stack.
// Scoped strictly to the app's own HTTPS origin; foreign requests get no
// cookies. Read fresh per request so renewed cookies propagate.
class EizoSessionCookies(private val packageName: String) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Cookies from responses are not stored.
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // The local QA build additionally accepts its loopback host.
        val productionOrigin = url.host == "media.example" && url.port == 443
        val localQaOrigin =
            packageName == "com.example.media.localqa" &&
                url.host == "127.0.0.1" &&
                url.port == 9443
        // A plain http URL is refused even on the allowed host and port.
        if (url.scheme != "https" || (!productionOrigin && !localQaOrigin)) return emptyList()
        // CookieManager returns null when no cookie is stored for the URL.
        val cookieHeader = CookieManager.getInstance().getCookie(url.toString()) ?: return emptyList()
        // "a=b; c=d" -> okhttp Cookie objects for this exact URL.
        return cookieHeader.split(';').mapNotNull { pair ->
            Cookie.parse(url, pair.trim())
        }
    }
}
