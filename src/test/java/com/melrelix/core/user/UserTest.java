/*
 * Checks that a user's password is checked against a stored hash, by an exact match. The plain
 * text never shows in the user's protobuf form, and the hash survives a round trip through
 * MessageSerializer. Also checks that two roles with the same name count as one entry in a
 * HashSet.
 */
package com.melrelix.core.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.Role;
import com.melrelix.messaging.MessageSerializer;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class UserTest
{
    @Test
    void checksThePasswordAgainstItsHash() throws Exception
    {
        User user = new User("alice");

        // With no password set, every check fails.
        assertFalse(user.checkPassword("secret"));
        user.setPassword("correct horse");
        assertTrue(user.checkPassword("correct horse"));
        // The match is exact, so a trailing space fails, and so do empty and null input.
        assertFalse(user.checkPassword("correct horse "));
        assertFalse(user.checkPassword(""));
        assertFalse(user.checkPassword(null));
        // The protobuf text of the user must not contain the plain-text password.
        assertFalse(user.toProto().build().toString().contains("correct horse"));

        MessageSerializer serializer = new MessageSerializer();
        // The copy has only what the serializer carried, so the checks below pass only if the hash
        // went with it.
        User copy = (User) serializer.read(serializer.write(user));

        assertTrue(copy.checkPassword("correct horse"));
        assertFalse(copy.checkPassword("wrong"));
    }

    @Test
    void rolesOfOneNameAreOneEntryInAHashSet()
    {
        // Roles with the same name and different second arguments are equal and hash alike, so the
        // set keeps one.
        assertEquals(1, new HashSet<>(List.of(new Role("ops", "first"), new Role("ops", "second"))).size());
    }
}
