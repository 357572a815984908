/*
 * Two kinds of client are listed: a web service or a web page.
 */
package de.fenmenia.usermanagement.security;

public enum ClientType {
  WEBSERVICE, WEBPAGE
}
