package com.melrelix.web.route

import com.melrelix.core.Configs
import com.melrelix.core.StringUtils
import com.melrelix.core.TableFormatter
import com.melrelix.web.util.Intl

import java.util.Collections

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Echoes the request line, headers and content back as plain text when "melrelix.echo" is enabled.
 */
@WebServlet(name = "EchoServlet", urlPatterns = ["/echo", "/echo/*"])
class EchoServlet : HttpServlet() {
    /**
     * The doGet, doPost, doPut and doDelete overrides all produce the same echo, so any of these
     * methods can be inspected.
     */
    override fun doGet(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    override fun doPost(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    override fun doPut(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    override fun doDelete(req: HttpServletRequest?, resp: HttpServletResponse?) {
        doRequest(req, resp)
    }

    private fun doRequest(req: HttpServletRequest?, resp: HttpServletResponse?) {
        // The cast throws unless the "melrelix.echo" value is a Boolean. When echo is off, every
        // method falls back to the default GET handling, which answers with an error status.
        if (req == null || resp == null || !(Configs.get("melrelix.echo") as Boolean)) {
            super.doGet(req, resp)
            return
        }

        val body = arrayListOf<String>()
        body.add(Intl.format("Request"))
        // The divider matches its heading's length, so a 7-character heading gets 7 dashes.
        val requestDivider = StringUtils.fill('-', body.last().length)
        body.add(requestDivider)
        body.add(
            "%1\$s %2\$s%3\$s".format(
                req.method,
                req.getHeader("echo_url") ?: req.requestURL,
                req.queryString?.let { "?$it" } ?: ""))

        // Separator
        body.add("")

        // Headers
        body.add(Intl.format("Header"))
        val headerDivider = StringUtils.fill('-', body.last().length)
        body.add(headerDivider)


        val table = TableFormatter()
            .displayHeader(false)

        // echo_url is left out because it already replaced the URL in the request line. Names are
        // sorted so the output order is stable. getHeader returns only the first value of a
        // repeated header.
        Collections.list(req.headerNames)
            .filter { name -> name != "echo_url" }
            .sorted()
            .forEach { name -> table.addRow(arrayOf(name + ":", req.getHeader(name))) }

        body.add(table.toString())

        // Content
        body.add(Intl.format("Content"))
        val contentDivider = StringUtils.fill('-', body.last().length)
        body.add(contentDivider)

        body.addAll(getContent(req))

        resp.contentType = "text/plain"
        resp.setContentLength(body.joinToString("\n").length)

        resp.writer.write(body.joinToString("\n"))
    }

    private fun getContent(request: HttpServletRequest): List<String> {
        val content = arrayListOf<String>()
        val reader = request.reader
        // Collects lines until the end of the content, however much of it has arrived yet. Line
        // breaks are restored by the later join.
        content.addAll(reader.lineSequence())
        return content
    }
}
