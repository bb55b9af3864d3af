package com.melrelix.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class IOUtils
{
    /**
     * Reads the rest of a stream as UTF-8 text and closes it.
     */
    public static String read(InputStream in) throws IOException
    {
        try (in)
        {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the rest of a stream; the stream is left open.
     */
    public static byte[] readBytes(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    /**
     * Reads a classpath resource, such as "templates/MailJobSubject.txt", as UTF-8 text.
     *
     * @throws FileNotFoundException If there is no such resource.
     */
    public static String readResource(String path) throws IOException
    {
        InputStream in = IOUtils.class.getClassLoader().getResourceAsStream(path);

        if (in == null)
            throw new FileNotFoundException(Localise.format("Resource %1$s not found", path));
        return read(in);
    }
}
