package com.melrelix.core;

import java.io.File;
import java.nio.file.Path;

/**
 * File helpers.
 */
public class FileUtils
{
    /** The JVM's temporary directory, from java.io.tmpdir. */
    public static final File temporaryDirectory = new File(System.getProperty("java.io.tmpdir"));

    /**
     * Returns the path of a file below root as if root were "/": root "/data/job" and file
     * "/data/job/a/b.job" give "/a/b.job". The file itself is returned when it is not below root.
     */
    public static File stripRoot(File file, File root)
    {
        return stripRoot(file, root, false);
    }

    /**
     * As {@link #stripRoot(File, File)}, but when relative is set the path has no leading
     * separator ("a/b.job"), as git wants for paths within a repository.
     */
    public static File stripRoot(File file, File root, boolean relative)
    {
        Path r = root.toPath().toAbsolutePath().normalize();
        Path f = file.toPath().toAbsolutePath().normalize();

        if (!f.startsWith(r))
            return file;
        String path = r.relativize(f).toString();
        return relative ? new File(path) : new File(File.separator + path);
    }
}
