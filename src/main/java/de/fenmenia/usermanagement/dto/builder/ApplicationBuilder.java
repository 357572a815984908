/*
 * Builds Application objects through chained with-calls that each store a value and mark it as
 * set; build then copies only the marked values into a new Application. Every with-call returns
 * the self reference, and clone repoints that reference at the copy, so but() can fork a partly
 * filled builder into independent variants.
 */
package de.fenmenia.usermanagement.dto.builder;

import de.fenmenia.usermanagement.dto.Application;
import de.fenmenia.usermanagement.dto.Role;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Set;

public class ApplicationBuilder implements Cloneable {
  /**
   * Returned by each with-call. On a clone it must point at the clone, because the field-by-field
   * copy would otherwise leave it on the source, and calls chained on the copy would change the
   * source.
   */
  protected ApplicationBuilder self;

  protected String iconName;
protected boolean iconNameSet = false;

  protected Set<Role> roles;
protected boolean rolesSet = false;

  protected Long id;
protected boolean idSet = false;

  protected Boolean authorized;
protected boolean authorizedSet = false;

  protected String baseUrl;
protected boolean baseUrlSet = false;

  protected String applicationType;
protected boolean applicationTypeSet = false;

  protected String name;
protected boolean nameSet = false;


  public ApplicationBuilder() {
    self = this;
  }

  public ApplicationBuilder withIconName(String iconName) {
    this.iconName = iconName;
    iconNameSet = true;
    return self;
  }

  public ApplicationBuilder withRoles(Set<Role> roles) {
    this.roles = roles;
    rolesSet = true;
    return self;
  }

  public ApplicationBuilder withId(Long id) {
    this.id = id;
    idSet = true;
    return self;
  }

  public ApplicationBuilder withAuthorized(Boolean authorized) {
    this.authorized = authorized;
    authorizedSet = true;
    return self;
  }

  public ApplicationBuilder withBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    baseUrlSet = true;
    return self;
  }

  public ApplicationBuilder withApplicationType(String applicationType) {
    this.applicationType = applicationType;
    applicationTypeSet = true;
    return self;
  }

  public ApplicationBuilder withName(String name) {
    this.name = name;
    nameSet = true;
    return self;
  }

  /**
   * Shallow copy: the copy shares the roles set and other object references with this builder.
   */
  @Override
  public Object clone() {
    try {
      ApplicationBuilder copy = (ApplicationBuilder) super.clone();
      copy.self = copy;
      return copy;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.getMessage());
    }
  }

  public ApplicationBuilder but() {
    return (ApplicationBuilder) clone();
  }

  public Application build() {
    try {
      Application result = new Application();
      // The flag lets build tell a field never given apart from one given as null.
      // withIconName(null) still leads to setIconName(null), while an untouched field keeps the
      // Application's default.
      if (this.iconNameSet) {
        result.setIconName(this.iconName);
      }
      if (this.rolesSet) {
        result.setRoles(this.roles);
      }
      if (this.idSet) {
        result.setId(this.id);
      }
      if (this.authorizedSet) {
        result.setAuthorized(this.authorized);
      }
      if (this.baseUrlSet) {
        result.setBaseUrl(this.baseUrl);
      }
      if (this.applicationTypeSet) {
        result.setApplicationType(this.applicationType);
      }
      if (this.nameSet) {
        result.setName(this.name);
      }
      return result;
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Throwable ex) {
      throw new UndeclaredThrowableException(ex);
    }
  }
}
