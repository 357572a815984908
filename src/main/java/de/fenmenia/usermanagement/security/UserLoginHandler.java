/*
 * Contract for building a logout URL that leads back to a given address.
 */
package de.fenmenia.usermanagement.security;

public interface UserLoginHandler {
    public String createLogoutUrl(String redirectUrl);
}
