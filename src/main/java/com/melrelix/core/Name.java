package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoCore;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * A hierarchical name of a job, calendar, group or other entity, written as a path such as
 * "/group/sub/job". "/" is ROOT. The last segment may be "*" (every member of the group) or "**"
 * (every descendant of the group).
 * <p>
 * Text is trimmed; the leading "/" may be left out and a trailing "/" is dropped, so "a/b/" is
 * "/a/b". A segment is one or more letters, digits or any of {@code _ - . : @ + = , ~}, and does
 * not start with '.'.
 */
public class Name implements Serializable, Comparable<Name>
{
    private static final long serialVersionUID = 1L;

    /** A valid segment. */
    private static final Pattern SEGMENT = Pattern.compile("[\\p{L}\\p{N}_:@+=,~-][\\p{L}\\p{N}_.:@+=,~-]*");
    /** The wildcard segment for the members of a group. */
    private static final String WILDCARD = "*";
    /** The wildcard segment for the descendants of a group. */
    private static final String WILDCARD_RECURSIVE = "**";
    /** The segment of dummy names, never accepted from text so it names nothing real. */
    private static final String DUMMY = ".dummy";

    /** The root name. */
    public static final Name ROOT = new Name(ProtoCore.Name.newBuilder().setPath("/").build());
    /** A name at the root that names nothing. */
    public static final Name DUMMY_NAME = getDummyName(ROOT);

    /** The normalised path. */
    private final String path;

    /**
     * Creates a name from its text.
     *
     * @param text The name text, such as "/group/job".
     * @throws URISyntaxException The text is not a valid name.
     */
    public Name(String text) throws URISyntaxException
    {
        if (text == null)
            throw new URISyntaxException("null", Localise.format("name is null"));

        String s = text.trim();

        if (!s.startsWith("/"))
            s = "/" + s;
        if (s.length() > 1 && s.endsWith("/"))
            s = s.substring(0, s.length() - 1);

        if (s.length() > 1)
        {
            String[] segments = s.substring(1).split("/", -1);

            for (int i = 0; i < segments.length; i++)
            {
                String segment = segments[i];
                boolean wildcard = i == segments.length - 1 && (segment.equals(WILDCARD) || segment.equals(WILDCARD_RECURSIVE));

                if (!wildcard && !SEGMENT.matcher(segment).matches())
                    throw new URISyntaxException(text, Localise.format("invalid name segment \"%1$s\"", segment));
            }
        }

        this.path = s;
    }

    /**
     * Creates a name from its protobuf message. The path is taken as it is, an empty one as ROOT.
     *
     * @param proto The name message.
     */
    public Name(ProtoCore.Name proto)
    {
        this.path = proto.getPath().isEmpty() ? "/" : proto.getPath();
    }

    /**
     * Parses a name.
     *
     * @param text The name text.
     * @return The name, or null if text is null or not a valid name
     */
    public static Name parse(String text)
    {
        return parse(text, null);
    }

    /**
     * Parses a name.
     *
     * @param text         The name text.
     * @param defaultValue The result when text is null or not a valid name.
     * @return The name, or defaultValue
     */
    public static Name parse(String text, Name defaultValue)
    {
        try
        {
            return text != null ? new Name(text) : defaultValue;
        }
        catch (URISyntaxException e)
        {
            return defaultValue;
        }
    }

    /**
     * Parses a name relative to a group; "a/b" in "/g" is "/g/a/b".
     *
     * @param group The group, or null for ROOT.
     * @param name  The name within the group.
     * @return The name, or null if name is null or the result is not a valid name
     */
    public static Name parse(Name group, String name)
    {
        if (name == null)
            return null;

        return parse(group == null || group.isRoot() ? "/" + name : group.path + "/" + name);
    }

    /**
     * Parses a name from a persisted file path relative to its store directory, as written by
     * Persist.getFile: the extension of the last segment is dropped and "/_" is ROOT, so
     * "a/b.job" is "/a/b".
     *
     * @param file The relative file.
     * @return The name, or null if file is null or not a valid name
     */
    public static Name parse(File file)
    {
        if (file == null)
            return null;

        String text = file.getPath().replace(File.separatorChar, '/');
        int dot = text.lastIndexOf('.');

        if (dot > text.lastIndexOf('/') + 1)
            text = text.substring(0, dot);

        return text.equals("/_") || text.equals("_") ? ROOT : parse(text);
    }

    /**
     * Returns a name in the group that names nothing, for looking up what a new member of the
     * group inherits.
     *
     * @param group The group.
     * @return The dummy name
     */
    public static Name getDummyName(Name group)
    {
        return new Name(ProtoCore.Name.newBuilder().setPath(group.isRoot() ? "/" + DUMMY : group.path + "/" + DUMMY).build());
    }

    /**
     * Returns the path, such as "/group/job".
     *
     * @return The path
     */
    public String getPath()
    {
        return this.path;
    }

    /**
     * Returns the last segment, such as "job" for "/group/job"; "/" for ROOT.
     *
     * @return The last segment
     */
    public String getName()
    {
        return this.isRoot() ? this.path : this.path.substring(this.path.lastIndexOf('/') + 1);
    }

    /**
     * Returns the group, such as "/group" for "/group/job" or "/group/*".
     *
     * @return The group, or null for ROOT
     */
    public Name getGroup()
    {
        if (this.isRoot())
            return null;

        int i = this.path.lastIndexOf('/');

        return i == 0 ? ROOT : new Name(ProtoCore.Name.newBuilder().setPath(this.path.substring(0, i)).build());
    }

    /**
     * Returns the group path with a trailing "/", such as "/group/" for "/group/job" and "/" for
     * "/job" and ROOT.
     *
     * @return The group path
     */
    public String getGroupName()
    {
        return this.path.substring(0, this.path.lastIndexOf('/') + 1);
    }

    /**
     * Returns true for ROOT.
     *
     * @return True if this is ROOT
     */
    public boolean isRoot()
    {
        return this.path.equals("/");
    }

    /**
     * Returns true if the group is ROOT, such as "/job" or "/*".
     *
     * @return True if this is a member of ROOT
     */
    public boolean isRootGroup()
    {
        return !this.isRoot() && this.path.lastIndexOf('/') == 0;
    }

    /**
     * Returns true if the last segment is "*" or "**".
     *
     * @return True for a wildcard
     */
    public boolean isWildcard()
    {
        return this.path.endsWith("/" + WILDCARD) || this.path.endsWith("/" + WILDCARD_RECURSIVE);
    }

    /**
     * Returns true if the last segment is "**".
     *
     * @return True for a recursive wildcard
     */
    public boolean isWildcardRecursive()
    {
        return this.path.endsWith("/" + WILDCARD_RECURSIVE);
    }

    /**
     * Returns true if name is below this name: a descendant of this name, a member of the group
     * of "/group/*" or a descendant of the group of "/group/**". A name does not contain itself.
     *
     * @param name The name to test.
     * @return True if name is below this name
     */
    public boolean contains(Name name)
    {
        if (name == null || name.isRoot() || name.equals(this))
            return false;
        if (this.isWildcardRecursive())
            return this.getGroup().contains(name);
        if (this.isWildcard())
            return this.getGroup().equals(name.getGroup());

        return name.path.startsWith(this.isRoot() ? "/" : this.path + "/");
    }

    /**
     * Returns the protobuf message.
     *
     * @return The name message
     */
    public ProtoCore.Name toProto()
    {
        return ProtoCore.Name.newBuilder().setPath(this.path).build();
    }

    /**
     * Returns the path.
     */
    @Override
    public String toString()
    {
        return this.path;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Name && ((Name) o).path.equals(this.path);
    }

    @Override
    public int hashCode()
    {
        return this.path.hashCode();
    }

    /**
     * Orders by segment, so a group is followed at once by all its descendants: "/a", "/a/b",
     * "/a-b".
     */
    @Override
    public int compareTo(Name other)
    {
        String a = this.path;
        String b = other.path;
        int n = Math.min(a.length(), b.length());

        for (int i = 0; i < n; i++)
        {
            char ca = a.charAt(i);
            char cb = b.charAt(i);

            if (ca != cb)
                return (ca == '/' ? 0 : ca) - (cb == '/' ? 0 : cb);
        }

        return a.length() - b.length();
    }
}
