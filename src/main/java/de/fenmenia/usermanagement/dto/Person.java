/*
 * Person details with setters for what a caller sends and a getter only for email; JAXB reads and
 * writes all fields through field access.
 */
package de.fenmenia.usermanagement.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The person that a principal owns, read and updated through the PrincipalService.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Person {

  private String phone;
  /**
   * No initial list, so groups stays null unless it is set or present in the XML.
   */
  private List<Group> groups;
  private String firstName;
  private String lastName;
  private String email;

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setGroups(List<Group> groups) {
    this.groups = groups;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
