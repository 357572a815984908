/*
 * Both public methods build a list key and a lambda for the delegate's call, and cached either
 * returns the stored User or runs the lambda and stores its result. The cache manager is injected,
 * and the delegate must be set before the first call.
 */
package de.fenmenia.usermanagement.service;

import de.fenmenia.usermanagement.dto.User;
import de.fenmenia.usermanagement.security.configuration.WebCache;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Resource;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Hands both calls to the delegated AuthenticationService and keeps each successful result in the
 * cache WebCache.WEBSERVICE_AUTHENTICATION, keyed by all arguments of the call, so that a repeated
 * call makes no remote call while the entry lives. A call that throws is not cached.
 */
public class CachedAuthenticationService implements AuthenticationService {

  @Resource
  private CacheManager ehCacheManager;

  private AuthenticationService delegatedAuthenticationService;

  @Override
  public User authenticateUser(String username, String queryPassword, String headerPassword,
      long applicationId, long clientId, boolean generateAuthKey) {
    // Arrays.asList compares element by element, so equal arguments give an equal key: two calls
    // with applicationId 7, clientId 1 and generateAuthKey true hit one entry, and the second
    // returns the first User with the same authorization key. The leading method name keeps the
    // two methods' keys apart.
    return cached(Arrays.asList("authenticateUser", username, queryPassword, headerPassword,
        applicationId, clientId, generateAuthKey),
        () -> delegatedAuthenticationService.authenticateUser(username, queryPassword,
            headerPassword, applicationId, clientId, generateAuthKey));
  }

  @Override
  public User validateRemeberMeKey(String key, Long applicationId) {
    return cached(Arrays.asList("validateRemeberMeKey", key, applicationId),
        () -> delegatedAuthenticationService.validateRemeberMeKey(key, applicationId));
  }

  private User cached(List<Object> key, Supplier<User> remoteCall) {
    // getEhcache returns null for a name the manager does not know, so this cache must already
    // exist, or the next line fails.
    Ehcache cache = ehCacheManager.getEhcache(WebCache.WEBSERVICE_AUTHENTICATION);
    Element element = cache.get(key);
    if (element != null) {
      return (User) element.getObjectValue();
    }
    User user = remoteCall.get();
    cache.put(new Element(key, user));
    return user;
  }

  public void setDelegatedAuthenticationService(
      AuthenticationService delegatedAuthenticationService) {
    this.delegatedAuthenticationService = delegatedAuthenticationService;
  }
}
