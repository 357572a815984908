/*
 * Builds Person objects: each with-call stores a value, sets its flag and returns self. build
 * applies only the flagged values to a fresh Person, so one builder can produce several instances,
 * and but() forks the builder state.
 */
package de.fenmenia.usermanagement.dto.builder;

import de.fenmenia.usermanagement.dto.Group;
import de.fenmenia.usermanagement.dto.Person;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

public class PersonBuilder implements Cloneable {
  protected PersonBuilder self;

  protected String phone;
protected boolean phoneSet = false;

  /**
   * Kept by reference, so the caller's list and any clone share it.
   */
  protected List<Group> groups;
protected boolean groupsSet = false;

  protected String firstName;
protected boolean firstNameSet = false;

  protected String lastName;
protected boolean lastNameSet = false;

  protected String email;
protected boolean emailSet = false;


  public PersonBuilder() {
    self = this;
  }

  public PersonBuilder withPhone(String phone) {
    this.phone = phone;
    phoneSet = true;
    return self;
  }

  public PersonBuilder withGroups(List<Group> groups) {
    this.groups = groups;
    groupsSet = true;
    return self;
  }

  public PersonBuilder withFirstName(String firstName) {
    this.firstName = firstName;
    firstNameSet = true;
    return self;
  }

  public PersonBuilder withLastName(String lastName) {
    this.lastName = lastName;
    lastNameSet = true;
    return self;
  }

  public PersonBuilder withEmail(String email) {
    this.email = email;
    emailSet = true;
    return self;
  }

  @Override
  public Object clone() {
    try {
      PersonBuilder copy = (PersonBuilder) super.clone();
      // Without this, the copy's self would still be the source. In
      // b.but().withEmail(e).withPhone(p), the email would land in the copy but the phone in b.
      copy.self = copy;
      return copy;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.getMessage());
    }
  }

  public PersonBuilder but() {
    return (PersonBuilder) clone();
  }

  public Person build() {
    try {
      Person result = new Person();
      // Unflagged fields are skipped, so the Person keeps whatever its constructor sets. A field
      // set to null is still passed on.
      if (this.phoneSet) {
        result.setPhone(this.phone);
      }
      if (this.groupsSet) {
        result.setGroups(this.groups);
      }
      if (this.firstNameSet) {
        result.setFirstName(this.firstName);
      }
      if (this.lastNameSet) {
        result.setLastName(this.lastName);
      }
      if (this.emailSet) {
        result.setEmail(this.email);
      }
      return result;
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Throwable ex) {
      throw new UndeclaredThrowableException(ex);
    }
  }
}
