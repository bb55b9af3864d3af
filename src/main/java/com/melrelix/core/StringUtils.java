package com.melrelix.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtils
{
    private static final Pattern duplicateSpaces = Pattern.compile(" {2,}");

    /**
     * True when the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * Joins the items' string forms with a separator; a null separator joins them with none.
     */
    public static String join(String separator, Collection<?> items)
    {
        return join(separator, separator, items);
    }

    /**
     * Joins the items' string forms, putting the last separator before the final item, so
     * (", ", " & ", [a, b, c]) gives "a, b & c". A null separator counts as none.
     */
    public static String join(String separator, String lastSeparator, Collection<?> items)
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;

        for (Object item : items)
        {
            if (i > 0)
                sb.append(i == items.size() - 1 ? nonNull(lastSeparator) : nonNull(separator));
            sb.append(item);
            i++;
        }
        return sb.toString();
    }

    private static String nonNull(String s)
    {
        return s != null ? s : "";
    }

    /**
     * Splits on runs of whitespace, ignoring leading and trailing whitespace. A null or blank
     * string gives an empty array.
     */
    public static String[] split(String s)
    {
        return s == null || s.isBlank() ? new String[0] : s.trim().split("\\s+");
    }

    /**
     * Splits text around the matches of a pattern, in order. Matches are included as pieces of
     * their own when keepMatches is set, and empty pieces only when keepEmpty is set.
     */
    public static List<String> split(String s, Pattern pattern, boolean keepMatches, boolean keepEmpty)
    {
        List<String> pieces = new ArrayList<>();
        Matcher m = pattern.matcher(s);
        int start = 0;

        while (m.find())
        {
            addPiece(pieces, s.substring(start, m.start()), keepEmpty);
            if (keepMatches)
                addPiece(pieces, m.group(), keepEmpty);
            start = m.end();
        }
        addPiece(pieces, s.substring(start), keepEmpty);
        return pieces;
    }

    private static void addPiece(List<String> pieces, String piece, boolean keepEmpty)
    {
        if (keepEmpty || !piece.isEmpty())
            pieces.add(piece);
    }

    /**
     * Collapses each run of spaces into a single space.
     */
    public static String stripDuplicateSpaces(String s)
    {
        return duplicateSpaces.matcher(s).replaceAll(" ");
    }

    /**
     * Returns the SHA-256 hash of the UTF-8 bytes of the string, as lower case hex.
     */
    public static String hashString(String s)
    {
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash)
                sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform is required to provide SHA-256
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts the non-overlapping occurrences of needle in haystack.
     */
    public static int count(String needle, String haystack)
    {
        int count = 0;

        if (!needle.isEmpty())
            for (int i = haystack.indexOf(needle); i >= 0; i = haystack.indexOf(needle, i + needle.length()))
                count++;
        return count;
    }

    /**
     * Upper-cases the first character, leaving the rest as it is.
     */
    public static String upperCaseFirst(String s)
    {
        return isNullOrEmpty(s) ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "USER" gives "User".
     */
    public static String capitalise(String s)
    {
        return isNullOrEmpty(s) ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /**
     * Capitalises the string form of a value, such as an enum constant; null gives null.
     */
    public static String capitalise(Object value)
    {
        return value != null ? capitalise(value.toString()) : null;
    }

    /**
     * Returns a string of n copies of a character.
     */
    public static String fill(char c, int n)
    {
        return String.valueOf(c).repeat(n);
    }

    /**
     * Encodes the UTF-8 bytes of a string as Base64.
     */
    public static String toBase64(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes Base64 into a UTF-8 string; invalid Base64 throws IllegalArgumentException.
     */
    public static String fromBase64(String s)
    {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
