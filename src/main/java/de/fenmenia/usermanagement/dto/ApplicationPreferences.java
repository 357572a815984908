/*
 * Pairs an application id with a map of preference strings for transfer as XML.
 */
package de.fenmenia.usermanagement.dto;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The key/value preferences of one principal in one application.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationPreferences {

  /**
   * Starts empty; getKeyValues hands out this map itself, so a caller that changes it changes the
   * DTO, and setKeyValues may replace it with null.
   */
  private Map<String, String> keyValues = new HashMap<>();
  private Long applicationId;

  public Map<String, String> getKeyValues() {
    return keyValues;
  }

  public void setKeyValues(Map<String, String> keyValues) {
    this.keyValues = keyValues;
  }

  public Long getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(Long applicationId) {
    this.applicationId = applicationId;
  }
}
