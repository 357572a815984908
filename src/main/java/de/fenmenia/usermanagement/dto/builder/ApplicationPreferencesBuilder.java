/*
 * Builds ApplicationPreferences the same way: with-calls record a value and a set flag, build
 * applies only flagged values to a new object, and but() returns a copy whose self points at
 * itself.
 */
package de.fenmenia.usermanagement.dto.builder;

import de.fenmenia.usermanagement.dto.ApplicationPreferences;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

public class ApplicationPreferencesBuilder implements Cloneable {
  protected ApplicationPreferencesBuilder self;

  /**
   * Stored by reference, so a clone made by but() shares this same map instance.
   */
  protected Map<String, String> keyValues;
protected boolean keyValuesSet = false;

  protected Long applicationId;
protected boolean applicationIdSet = false;


  public ApplicationPreferencesBuilder() {
    self = this;
  }

  public ApplicationPreferencesBuilder withKeyValues(Map<String, String> keyValues) {
    this.keyValues = keyValues;
    keyValuesSet = true;
    return self;
  }

  public ApplicationPreferencesBuilder withApplicationId(Long applicationId) {
    this.applicationId = applicationId;
    applicationIdSet = true;
    return self;
  }

  @Override
  public Object clone() {
    try {
      ApplicationPreferencesBuilder copy = (ApplicationPreferencesBuilder) super.clone();
      copy.self = copy;
      return copy;
    } catch (CloneNotSupportedException ex) {
      // Cannot occur while the class implements Cloneable; InternalError keeps clone free of
      // checked exceptions.
      throw new InternalError(ex.getMessage());
    }
  }

  public ApplicationPreferencesBuilder but() {
    return (ApplicationPreferencesBuilder) clone();
  }

  public ApplicationPreferences build() {
    try {
      ApplicationPreferences result = new ApplicationPreferences();
      if (this.keyValuesSet) {
        result.setKeyValues(this.keyValues);
      }
      if (this.applicationIdSet) {
        result.setApplicationId(this.applicationId);
      }
      return result;
    } catch (RuntimeException ex) {
      // Unchecked exceptions from the constructor or setters propagate as they are. The next
      // branch wraps every other Throwable, Errors included, in UndeclaredThrowableException.
      throw ex;
    } catch (Throwable ex) {
      throw new UndeclaredThrowableException(ex);
    }
  }
}
