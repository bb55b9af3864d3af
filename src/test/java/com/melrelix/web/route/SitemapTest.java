/*
 * Checks that Sitemap lists the pages of the documentation under src/main/docs. A JDK HttpServer
 * on a loopback ephemeral port serves those files. The request proxy gives Sitemap that server's
 * address as its local name and port, and a public scheme, host and port as the server name and
 * port. The test passes when the generated XML has a loc entry for index.html built from the
 * public address.
 */
package com.melrelix.web.route;

import com.sun.net.httpserver.HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SitemapTest
{
    @Test
    void listsThePagesOfTheShippedDocs() throws Exception
    {
        // The shipped docs, served at /docs as Jetty serves them beside the web front end
        HttpServer docs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        docs.createContext("/docs/", exchange -> {
            // The path after /docs/ is resolved against src/main/docs.
            byte[] body = Files.readAllBytes(Path.of("src/main/docs", exchange.getRequestURI().getPath().substring("/docs/".length())));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        docs.start();
        StringWriter output = new StringWriter();
        try
        {
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                case "getMethod" -> "GET";
                case "getServletPath" -> "/sitemap.docs.xml";
                case "getScheme" -> "http";
                case "getServerName" -> "melrelix.example";
                case "getServerPort" -> 8080;
                // The local name and port point at the docs server, so Sitemap reads the pages
                // from there. The loc entries use the scheme, server name and port instead.
                case "getLocalName" -> docs.getAddress().getHostString();
                case "getLocalPort" -> docs.getAddress().getPort();
                // -1 means the request has no such date header, so no conditional request is
                // assumed.
                case "getDateHeader" -> -1L;
                default -> null;
            });
            HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(output, true) : null);
            new Sitemap().service(request, response);
        }
        finally
        {
            // Stopped in finally, so the port is released even when service throws.
            docs.stop(0);
        }
        assertTrue(output.toString().contains("<loc>http://melrelix.example:8080/docs/index.html</loc>"), output.toString());
    }
}
