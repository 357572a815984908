/*
 * Reads a principal's application preferences from the remote PreferencesService on each call, but
 * buffers writes in a queue and sends them in batches on a schedule. setValueForCurrentPrincipal
 * and processQueue share the queue: each run drains it, merges the changes per principal so the
 * last value per key wins, and makes one update call per principal. init must run first, since it
 * loads the application id and builds the backend proxy that both paths use.
 */
package de.fenmenia.usermanagement.service;

import de.fenmenia.auditing.Principal;
import de.fenmenia.client.ClientFactory;
import de.fenmenia.usermanagement.dto.ApplicationPreferences;
import de.fenmenia.usermanagement.dto.builder.ApplicationPreferencesBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * AsynchronousPreferencesService is used when the authentication service is not present locally. It
 * collects the preference changes and sends them to the backend once a minute
 * 
 */
public class AsynchronousPreferencesService {

  private static final Logger LOGGER = LoggerFactory.getLogger(AsynchronousPreferencesService.class);

  private PreferencesService backendPreferencesService;

  @Resource
  private ClientFactory userManagementServiceClientFactory;

  @Resource
  private Environment environment;

  @Resource
  private ApplicationContext context;

  /**
   * Shared by request threads that add changes and the scheduled run that drains them; changes of
   * all principals share one FIFO order.
   */
  final Queue<PreferencesContainer> queue = new ConcurrentLinkedQueue<PreferencesContainer>();

  /**
   * One id for all principals, set in init from security.application.id.
   */
  Long applicationId;

  @PostConstruct
  private void init() {
    applicationId = environment.getRequiredProperty("security.application.id", Long.class);
    backendPreferencesService = userManagementServiceClientFactory.buildServiceProxy(PreferencesService.class);
  }

  public Map<String, String> getValuesForCurrentPrincipal() {
    Principal principal = Principal.getCurrentPrincipal();

    // Reads straight from the backend, so values still waiting in the queue are not reflected
    // here.
    ApplicationPreferences applicationPreferences = backendPreferencesService
            .findApplicationPreferences(principal.getId(), applicationId);

    // A principal with no stored preferences gets an empty, modifiable map.
    if (applicationPreferences == null) {
      return new HashMap<String, String>();
    } else {
      return applicationPreferences.getKeyValues();
    }
  }

  public void setValueForCurrentPrincipal(String key, String value) {
    Principal principal = Principal.getCurrentPrincipal();
    // The principal id is captured now, on the caller's thread, because processQueue runs later on
    // the scheduler's thread.
    PreferencesContainer container = new PreferencesContainer(principal.getId(), key, value);

    synchronized (queue) {
      queue.add(container);
    }
  }

  /**
   * Spring cron with six fields, seconds first, fires at second 0 of every minute.
   */
  @Scheduled(cron = "0 * * * * *")
  void processQueue() {
    List<PreferencesContainer> preferencesContainers = new ArrayList<PreferencesContainer>();

    synchronized (queue) {
      PreferencesContainer preferencesContainer = null;
      // Draining under the lock gives a snapshot; changes added after it wait for the next run.
      while ((preferencesContainer = queue.poll()) != null) {
        preferencesContainers.add(preferencesContainer);
      }
    }

    HashMap<Long, HashMap<String, String>> principalKeyValueMap = new HashMap<Long, HashMap<String, String>>();

    for (PreferencesContainer container : preferencesContainers) {
      HashMap<String, String> keyValueMap = principalKeyValueMap.get(container.principalId);

      if (keyValueMap == null) {
        keyValueMap = new HashMap<String, String>();
        principalKeyValueMap.put(container.principalId, keyValueMap);
      }

      // Later entries overwrite earlier ones: a queue of (1,a,x), (1,a,y), (2,b,z) yields
      // {1={a=y}, 2={b=z}} and two backend calls.
      keyValueMap.put(container.key, container.value);
    }

    LOGGER.trace("started to proceed {} updateApplicationPreferences for applicationId: {}", principalKeyValueMap.size(), applicationId);

    // One backend call per principal per run. When a call throws, that principal's changes go back
    // to the head of the queue, before any newer ones, for the next run; the others still go.
    for (Map.Entry<Long, HashMap<String, String>> principalEntry : principalKeyValueMap.entrySet()) {
      try {
        backendPreferencesService.updateApplicationPreferences(principalEntry.getKey(),
              new ApplicationPreferencesBuilder().withApplicationId(applicationId).withKeyValues(principalEntry.getValue()).build());
      } catch (RuntimeException e) {
        LOGGER.warn("updateApplicationPreferences failed for principal {}, retrying next run: {}", principalEntry.getKey(), e.getMessage());
        synchronized (queue) {
          List<PreferencesContainer> newer = new ArrayList<PreferencesContainer>(queue);
          queue.clear();
          for (Map.Entry<String, String> keyValue : principalEntry.getValue().entrySet()) {
            // The merged map is requeued, so only the last value per key is retried.
            queue.add(new PreferencesContainer(principalEntry.getKey(), keyValue.getKey(), keyValue.getValue()));
          }
          queue.addAll(newer);
        }
      }
    }
  }

  /**
   * Holds one pending change; principalId is a primitive long, autoboxed to Long for the grouping
   * map's keys.
   */
  static class PreferencesContainer {
    long principalId;

    String key;

    String value;

    public PreferencesContainer(long principalId, String key, String value) {
      this.principalId = principalId;
      this.key = key;
      this.value = value;
    }

  }
}
