/*
 * Stand-in for the remote user-management service (stubs/): the data that it serves, read from
 * user-management-stub-data.xml on the test classpath.
 */
package de.fenmenia.usermanagement.stub;

import de.fenmenia.usermanagement.dto.Group;
import de.fenmenia.usermanagement.dto.Person;
import de.fenmenia.usermanagement.dto.Role;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.NotFoundException;
import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StubData {

  /** The service account that every call must bring as HTTP Basic. */
  String serviceUser;
  String servicePassword;
  @XmlElement(name = "account")
  List<Account> accounts = new ArrayList<>();
  @XmlElement(name = "application")
  List<StubApplication> applications = new ArrayList<>();

  @XmlAccessorType(XmlAccessType.FIELD)
  static class Account {
    long id;
    String userName;
    String password;
    String fullName;
    long clientId;
    String languageCode;
    boolean passwordChangePermitted;
    List<Role> roles = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    Person person;

    boolean sharesRoleWith(StubApplication application) {
      return roles.stream().anyMatch(
          role -> application.roles.stream().anyMatch(other -> other.getId().equals(role.getId())));
    }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  static class StubApplication {
    long id;
    String name;
    String applicationType;
    String baseUrl;
    String iconName;
    List<Role> roles = new ArrayList<>();
  }

  static StubData load() {
    return JAXB.unmarshal(StubData.class.getResource("/user-management-stub-data.xml"),
        StubData.class);
  }

  Account account(String userName) {
    return accounts.stream().filter(account -> account.userName.equals(userName)).findFirst()
        .orElseThrow(() -> new NotFoundException("no user " + userName));
  }

  Account account(long id) {
    return accounts.stream().filter(account -> account.id == id).findFirst()
        .orElseThrow(() -> new NotFoundException("no principal " + id));
  }
}
