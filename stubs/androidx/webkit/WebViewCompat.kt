/*
 * Stand-in for androidx.webkit, which no registry these machines reach serves: WebViewFeature,
 * WebViewCompat.addDocumentStartJavaScript and ScriptHandler. It checks each origin rule as the
 * library documents it and keeps each WebView's document-start scripts; no page runs them here.
 */
package androidx.webkit

import android.webkit.WebView
import java.util.WeakHashMap

object WebViewFeature {
  const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

  fun isFeatureSupported(feature: String): Boolean = feature == DOCUMENT_START_SCRIPT
}

fun interface ScriptHandler {
  fun remove()
}

object WebViewCompat {
  private class DocumentStartScript(val script: String)

  private val scripts = WeakHashMap<WebView, MutableList<DocumentStartScript>>()

  // "*", or SCHEME://HOST[:PORT] for http and https, where HOST is a name that may begin with "*.",
  // or an IP literal; a custom scheme takes neither host nor port; no rule has a path.
  private val httpRule = Regex(
    """https?://(\*\.)?([A-Za-z0-9-]+(\.[A-Za-z0-9-]+)*|\[[0-9A-Fa-f:.]+])(:\d{1,5})?""",
    RegexOption.IGNORE_CASE,
  )
  private val customSchemeRule = Regex("""[A-Za-z][A-Za-z0-9+.-]*://""")

  @JvmStatic
  fun addDocumentStartJavaScript(
    webview: WebView,
    script: String,
    allowedOriginRules: Set<String>,
  ): ScriptHandler {
    for (rule in allowedOriginRules) {
      val scheme = rule.substringBefore("://").lowercase()
      val valid = rule == "*" ||
        if (scheme == "http" || scheme == "https") httpRule.matches(rule) else customSchemeRule.matches(rule)
      require(valid) { "Malformed origin rule: $rule" }
    }
    val entry = DocumentStartScript(script)
    scripts.getOrPut(webview) { mutableListOf() }.add(entry)
    return ScriptHandler { scripts[webview]?.remove(entry) }
  }

  /** The scripts that would run at document start in webview, oldest first. */
  @JvmStatic
  fun getDocumentStartScripts(webview: WebView): List<String> = scripts[webview].orEmpty().map { it.script }
}
