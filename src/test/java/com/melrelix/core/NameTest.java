/*
 * Checks Name parsing and normalisation, the group of a name, wildcard containment, and the
 * rejection of malformed text. The constructor throws URISyntaxException on bad text, while parse
 * returns null.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URISyntaxException;

import org.junit.jupiter.api.Test;

class NameTest
{
    @Test
    void parsesGoodText() throws Exception
    {
        // The leading slash is optional and a trailing slash is dropped. The group of a top-level
        // name is ROOT, and parse(parent, text) joins a relative path onto its parent.
        Name name = new Name("/reports/daily/run-1");

        assertEquals("/reports/daily/run-1", name.getPath());
        assertEquals("run-1", name.getName());
        assertEquals(new Name("/reports/daily"), name.getGroup());
        assertEquals(name, new Name("reports/daily/run-1/"));
        assertEquals(Name.ROOT, new Name("/"));
        assertEquals(Name.ROOT, new Name("/reports").getGroup());
        assertEquals(name, Name.parse(new Name("/reports"), "daily/run-1"));
    }

    @Test
    void wildcardsMatchChildrenOrAllDescendants() throws Exception
    {
        // "*" matches only direct children of /reports, while "**" matches any depth below
        // /reports but nothing outside it.
        Name children = new Name("/reports/*");
        Name all = new Name("/reports/**");

        assertTrue(children.isWildcard());
        assertTrue(all.isWildcardRecursive());
        assertTrue(children.contains(new Name("/reports/daily")));
        assertFalse(children.contains(new Name("/reports/daily/run-1")));
        assertTrue(all.contains(new Name("/reports/daily/run-1")));
        assertFalse(all.contains(new Name("/other/daily")));
    }

    @Test
    void refusesBadText()
    {
        // An empty segment, a space, a wildcard that is not last, and a segment starting with a
        // dot each make the constructor throw.
        for (String text : new String[] {"/a//b", "/a b", "/a/*/b", "/.hidden"})
            assertThrows(URISyntaxException.class, () -> new Name(text), text);
        assertNull(Name.parse("/a b"));
    }
}
