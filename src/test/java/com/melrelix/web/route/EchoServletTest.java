/*
 * Runs EchoServlet.service against request and response proxies that answer only the methods the
 * servlet needs; any other method gets null. The request is a POST to /echo/a with query b=1, a
 * Host header and the body "hello". The writer's text and any sendError status are captured in
 * fields. Each test sets the ECHO setting before posting and checks one of the two outcomes.
 */
package com.melrelix.web.route;

import com.melrelix.core.Configs;
import com.melrelix.web.WebConfigs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EchoServletTest
{
    /**
     * Instance fields, so with JUnit's new instance per test, each test starts with empty output
     * and a zero error code.
     */
    private final StringWriter output = new StringWriter();
    private final AtomicInteger error = new AtomicInteger();

    @BeforeAll
    static void register()
    {
        // Runs once, before any test sets WebConfigs.ECHO through Configs.
        WebConfigs.init();
    }

    private void post() throws Exception
    {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
            case "getMethod" -> "POST";
            case "getProtocol" -> "HTTP/1.1";
            case "getRequestURL" -> new StringBuffer("http://localhost/echo/a");
            case "getQueryString" -> "b=1";
            case "getHeaderNames" -> Collections.enumeration(List.of("Host"));
            case "getHeader" -> "Host".equals(args[0]) ? "localhost" : null;
            // A body still on its way: nothing is ready to read until the read waits for it.
            case "getReader" -> new BufferedReader(new InputStreamReader(new ByteArrayInputStream("hello".getBytes()) {
                @Override
                public synchronized int available()
                {
                    return 0;
                }
            }));
            default -> null;
        });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
            // An autoflushing writer into output, so the text is complete once service returns.
            if (method.getName().equals("getWriter"))
                return new PrintWriter(output, true);
            if (method.getName().equals("sendError"))
                error.set((Integer) args[0]);
            return null;
        });
        new EchoServlet().service(request, response);
    }

    @Test
    void echoesTheRequestWhenEchoIsOn() throws Exception
    {
        Configs.set(WebConfigs.ECHO, "true");
        post();

        String text = output.toString();
        // The echo starts with the method and the full URL, with the query appended after "?".
        assertTrue(text.contains("POST http://localhost/echo/a?b=1"), text);
        assertTrue(text.contains("Host: localhost"), text);
        // The body is echoed last, even though its stream reported nothing available.
        assertTrue(text.endsWith("hello"), text);
    }

    @Test
    void answersAnErrorWhenEchoIsOff() throws Exception
    {
        Configs.set(WebConfigs.ECHO, "false");
        post();

        assertEquals("", output.toString());
        // With echo off, nothing is written and the answer is 405 Method Not Allowed.
        assertEquals(405, error.get());
    }
}
