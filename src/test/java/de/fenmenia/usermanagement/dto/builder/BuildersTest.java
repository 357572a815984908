/*
 * Checks two DTO builders. build() applies only the fields that were set and leaves other
 * collections empty and other references null. Each build() call returns a new object. but() forks
 * a builder, and later changes on the fork never reach the original.
 */
package de.fenmenia.usermanagement.dto.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenmenia.usermanagement.dto.ApplicationPreferences;
import de.fenmenia.usermanagement.dto.User;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BuildersTest {

  @Test
  void buildAppliesExactlyTheFieldsThatWereSetNullIncluded() {
    // Roles is set to null on purpose: the test expects the explicit null to replace the default,
    // while the untouched groups stay an empty set.
    UserBuilder builder = new UserBuilder().withUserName("alice").withRoles(null).withClientId(0);
    User user = builder.build();
    assertEquals("alice", user.getUserName());
    assertNull(user.getRoles());
    assertTrue(user.getGroups().isEmpty());
    assertNull(user.getFullName());
    // A builder can be reused: a second build() gives a distinct User rather than the same
    // instance.
    assertNotSame(user, builder.build());

    ApplicationPreferences preferences =
        new ApplicationPreferencesBuilder().withApplicationId(7L).build();
    assertEquals(7L, preferences.getApplicationId());
    assertTrue(preferences.getKeyValues().isEmpty());
    // As with roles above, an explicit null key/value map wins over the empty map that an unset
    // field gets.
    assertNull(new ApplicationPreferencesBuilder().withKeyValues(null).build().getKeyValues());
  }

  @Test
  void butGivesACopyWhoseChangesLeaveTheOriginalAlone() {
    UserBuilder original = new UserBuilder().withUserName("alice").withFullName("Alice Adler");
    User copy = original.but().withUserName("bob").withLanguageCode("en").build();
    assertEquals("bob", copy.getUserName());
    assertEquals("Alice Adler", copy.getFullName());
    User unchanged = original.build();
    assertEquals("alice", unchanged.getUserName());
    assertNull(unchanged.getLanguageCode());

    ApplicationPreferencesBuilder preferences =
        new ApplicationPreferencesBuilder().withKeyValues(Map.of("theme", "dark"));
    // The fork's result is thrown away; only the original builder is built below, and it still has
    // the theme map and no application id.
    preferences.but().withApplicationId(8L).withKeyValues(null);
    assertEquals(Map.of("theme", "dark"), preferences.build().getKeyValues());
    assertNull(preferences.build().getApplicationId());
  }
}
