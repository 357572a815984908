package de.fenmenia.usermanagement.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenmenia.auditing.Principal;
import de.fenmenia.example.HostTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

class AsynchronousPreferencesServiceTest extends HostTestSupport {

  @Test
  void queuedChangesReachTheServiceWithTheLatestValueOfEachKey() throws Exception {
    AsynchronousPreferencesService service =
        context(host()).getBean(AsynchronousPreferencesService.class);
    Principal alice = new Principal("alice");
    alice.setId(1L);
    SecurityContextHolder.getContext()
        .setAuthentication(new PreAuthenticatedAuthenticationToken(alice, null, List.of()));
    try {
      service.setValueForCurrentPrincipal("theme", "light");
      service.setValueForCurrentPrincipal("theme", "dark");
      service.setValueForCurrentPrincipal("language", "de");
      service.processQueue();
      assertEquals(Map.of("theme", "dark", "language", "de"),
          service.getValuesForCurrentPrincipal());
    } finally {
      SecurityContextHolder.clearContext();
    }
  }
}
