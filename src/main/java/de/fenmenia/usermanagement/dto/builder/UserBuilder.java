/*
 * Builds User objects: with-calls record each value with a set flag and return self, and build
 * creates a new User and calls only the setters whose flags are true. clone copies all fields,
 * then repoints self at the copy, so but() yields an independent builder whose chained calls never
 * reach the source. Collections stay shared between copies.
 */
package de.fenmenia.usermanagement.dto.builder;

import de.fenmenia.usermanagement.dto.Group;
import de.fenmenia.usermanagement.dto.Role;
import de.fenmenia.usermanagement.dto.User;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Set;

public class UserBuilder implements Cloneable {
  protected UserBuilder self;

  protected Long id;
protected boolean idSet = false;

  protected Set<Role> roles;
protected boolean rolesSet = false;

  /**
   * Primitive, so it cannot hold null. clientIdSet is the only sign that a value was given, since
   * 0 is also this field's default.
   */
  protected long clientId;
protected boolean clientIdSet = false;

  protected String languageCode;
protected boolean languageCodeSet = false;

  protected String authorizationKey;
protected boolean authorizationKeySet = false;

  protected Set<Group> groups;
protected boolean groupsSet = false;

  protected String userName;
protected boolean userNameSet = false;

  protected String fullName;
protected boolean fullNameSet = false;


  public UserBuilder() {
    self = this;
  }

  public UserBuilder withId(Long id) {
    this.id = id;
    idSet = true;
    return self;
  }

  public UserBuilder withRoles(Set<Role> roles) {
    this.roles = roles;
    rolesSet = true;
    return self;
  }

  public UserBuilder withClientId(long clientId) {
    this.clientId = clientId;
    clientIdSet = true;
    return self;
  }

  public UserBuilder withLanguageCode(String languageCode) {
    this.languageCode = languageCode;
    languageCodeSet = true;
    return self;
  }

  public UserBuilder withAuthorizationKey(String authorizationKey) {
    this.authorizationKey = authorizationKey;
    authorizationKeySet = true;
    return self;
  }

  public UserBuilder withGroups(Set<Group> groups) {
    this.groups = groups;
    groupsSet = true;
    return self;
  }

  public UserBuilder withUserName(String userName) {
    this.userName = userName;
    userNameSet = true;
    return self;
  }

  public UserBuilder withFullName(String fullName) {
    this.fullName = fullName;
    fullNameSet = true;
    return self;
  }

  @Override
  public Object clone() {
    try {
      UserBuilder copy = (UserBuilder) super.clone();
      // Keeps chained calls on the copy inside the copy; otherwise the inherited self would send
      // the second and later calls of a chain back to the source.
      copy.self = copy;
      return copy;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.getMessage());
    }
  }

  /**
   * For example, base.but().withUserName("b").build() leaves base unchanged, except that the roles
   * and groups sets are shared by both builders.
   */
  public UserBuilder but() {
    return (UserBuilder) clone();
  }

  public User build() {
    try {
      User result = new User();
      if (this.idSet) {
        result.setId(this.id);
      }
      if (this.rolesSet) {
        result.setRoles(this.roles);
      }
      if (this.clientIdSet) {
        // Called only if withClientId ran, so an untouched builder leaves User's own clientId
        // default in place.
        result.setClientId(this.clientId);
      }
      if (this.languageCodeSet) {
        result.setLanguageCode(this.languageCode);
      }
      if (this.authorizationKeySet) {
        result.setAuthorizationKey(this.authorizationKey);
      }
      if (this.groupsSet) {
        result.setGroups(this.groups);
      }
      if (this.userNameSet) {
        result.setUserName(this.userName);
      }
      if (this.fullNameSet) {
        result.setFullName(this.fullName);
      }
      return result;
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Throwable ex) {
      // Errors and checked throwables alike end up wrapped here; only RuntimeExceptions escape
      // unwrapped.
      throw new UndeclaredThrowableException(ex);
    }
  }
}
