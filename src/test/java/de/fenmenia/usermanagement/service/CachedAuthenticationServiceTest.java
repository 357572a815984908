/*
 * Wires CachedAuthenticationService into a minimal Spring context with an Ehcache CacheManager
 * that holds the WebCache.WEBSERVICE_AUTHENTICATION cache. It then hands the service a delegate
 * that logs every call reaching it. The log shows which calls the cache answered: repeats with
 * identical arguments stay in the cache, while a different application id goes through. Calls that
 * throw NotAuthorizedException are not cached, so each failed attempt reaches the delegate again.
 */
package de.fenmenia.usermanagement.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.fenmenia.usermanagement.dto.User;
import de.fenmenia.usermanagement.dto.builder.UserBuilder;
import de.fenmenia.usermanagement.security.configuration.WebCache;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.NotAuthorizedException;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class CachedAuthenticationServiceTest {

  /** The delegate: records each call that reaches it and refuses the password "wrong". */
  private final List<String> remoteCalls = new ArrayList<>();
  /**
   * Log entries are "username:headerPassword" for authentication and the bare key for remember-me
   * checks. This keeps the final list comparison short.
   */
  private final AuthenticationService delegate = new AuthenticationService() {
    @Override
    public User authenticateUser(String username, String queryPassword, String headerPassword,
        long applicationId, long clientId, boolean generateAuthKey) {
      remoteCalls.add(username + ":" + headerPassword);
      if ("wrong".equals(headerPassword)) {
        throw new NotAuthorizedException("Basic");
      }
      return new UserBuilder().withUserName(username).build();
    }

    @Override
    public User validateRemeberMeKey(String key, Long applicationId) {
      remoteCalls.add(key);
      return new UserBuilder().withAuthorizationKey(key).build();
    }
  };

  @Test
  void repeatsAreServedFromTheCacheButFailuresAndOtherArgumentsReachTheDelegate() {
    // The default cache configuration is needed because addCache by name builds the named cache
    // from it; its heap limit is 100 entries.
    CacheManager cacheManager = new CacheManager(new Configuration().name("cached-test")
        .defaultCache(new CacheConfiguration().maxEntriesLocalHeap(100)));
    cacheManager.addCache(WebCache.WEBSERVICE_AUTHENTICATION);
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      // The supplier hands over the manager built above. Naming shutdown as the destroy method
      // lets closing the context in try-with-resources shut the manager down too.
      context.registerBean("ehCacheManager", CacheManager.class, () -> cacheManager,
          definition -> definition.setDestroyMethodName("shutdown"));
      context.registerBean(CachedAuthenticationService.class);
      context.refresh();
      CachedAuthenticationService service = context.getBean(CachedAuthenticationService.class);
      // The delegate is set on the bean taken from the refreshed context, so the calls below go
      // through whatever the context wired around it.
      service.setDelegatedAuthenticationService(delegate);

      User first = service.authenticateUser("alice", null, "secret", 7, 1, false);
      assertSame(first, service.authenticateUser("alice", null, "secret", 7, 1, false));
      // Only the application id differs (8 instead of 7), so this call misses the cache and logs a
      // second "alice:secret".
      service.authenticateUser("alice", null, "secret", 8, 1, false);
      assertSame(service.validateRemeberMeKey("key", 7L), service.validateRemeberMeKey("key", 7L));
      // Two identical failing calls: both must reach the delegate, which gives the two
      // "alice:wrong" entries at the end.
      for (int i = 0; i < 2; i++) {
        assertThrows(NotAuthorizedException.class,
            () -> service.authenticateUser("alice", null, "wrong", 7, 1, false));
      }
      // Traced: the first call is logged, its repeat is cached, app 8 is logged, "key" is logged
      // once for two lookups, and both wrong passwords are logged.
      assertEquals(List.of("alice:secret", "alice:secret", "key", "alice:wrong", "alice:wrong"),
          remoteCalls);
    }
  }
}
