/*
 * Keeps one authKey per thread: a value set on a request thread is seen only by code on that
 * thread, and a thread that never set one reads null.
 */
package de.fenmenia.security;

/**
 * The authKey that the current request thread was authenticated with.
 */
public final class AuthorizationKey {

  /**
   * ThreadLocal gives each thread its own slot in this one static field.
   */
  private static final ThreadLocal<String> KEY = new ThreadLocal<>();

  private AuthorizationKey() {
  }

  public static void setAuthorizationKey(String authorizationKey) {
    KEY.set(authorizationKey);
  }

  public static String getAuthorizationKey() {
    return KEY.get();
  }
}
