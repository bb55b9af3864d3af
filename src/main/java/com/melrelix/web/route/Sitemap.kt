package com.melrelix.web.route

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.web.util.PageUtils

import java.io.FileNotFoundException
import java.net.URL

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Handle /sitemap.docs.xml
 */
@WebServlet(name = "SitemapServlet", urlPatterns = ["/sitemap.docs.xml", "/docs/*"])
class Sitemap : HttpServlet() {
    private val logger = LogUtils.getLogger(Sitemap::class.java)

    override fun doGet(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    private fun doRequest(req: HttpServletRequest?, resp: HttpServletResponse?) {
        if (req == null || resp == null) {
            super.doGet(req, resp)
            return
        }

        if (req.servletPath == "/docs") {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND)
            return
        }

        val body = arrayListOf<String>()
        body.add("""<?xml version="1.0" encoding="UTF-8"?>""")
        body.add("""<urlset xmlns="http://www.sitemaps.org/schemas/sitemap/0.9">""")

        // Allow proxy forwarding headers to override our protocol & host
        var host: String
        if (req.getHeader(X_FORWARDED_HOST).isNullOrEmpty() || req.getHeader(X_FORWARDED_PROTO).isNullOrEmpty()) {
            host = "${req.scheme}://${req.serverName}:${req.serverPort}"
        } else {
            host = "${req.getHeader(X_FORWARDED_PROTO)}://${req.getHeader(X_FORWARDED_HOST)}"
            req.getHeader(X_FORWARDED_PORT)
                ?.let { port ->
                    if (port.isNotEmpty()) {
                        host += ":$port"
                    }
                }
        }

        // Read the docs sitemap from the connector that received this request
        val docsSitemap = "${req.scheme}://${req.localName}:${req.localPort}" +
            PageUtils.getEffectivePath("/docs/sitemap.txt")

        try {
            URL(docsSitemap)
                .openStream()
                .use { stream ->
                    stream
                        .bufferedReader()
                        .lines()
                        .forEach { url ->
                            if (url.isNotBlank()) {
                                body.add("""  <url>""")
                                // Each line is taken as a path under /docs, so a line
                                // "/guide.html" becomes host plus the effective path of
                                // "/docs/guide.html", escaped so that characters like "&" keep the
                                // XML well-formed.
                                body.add("""    <loc>${escapeXml(host + PageUtils.getEffectivePath("/docs$url"))}</loc>""")
                                body.add("""  </url>""")
                            }
                        }
                }
        } catch (e: FileNotFoundException) {
            // A missing list is logged without a stack trace, and any other failure is logged with
            // the exception; in both cases the entries read so far are kept.
            Localise.logError(logger, "could not find %1\$s", docsSitemap)
        } catch (e: Exception) {
            Localise.logError(logger, e, "unexpected exception reading %1\$s", docsSitemap)
        }

        body.add("</urlset>")

        resp.contentType = "text/xml"
        resp.setContentLength(body.joinToString("\n").length)

        resp.writer.write(body.joinToString("\n"))
    }

    /**
     * "&" must be replaced first. Otherwise the entities added by later steps would be escaped
     * twice, turning "<" into "&amp;lt;".
     */
    private fun escapeXml(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    companion object {
        const val X_FORWARDED_PROTO  = "X-Forwarded-Proto"
        const val X_FORWARDED_HOST   = "X-Forwarded-Host"
        const val X_FORWARDED_PORT   = "X-Forwarded-Port"
    }
}
