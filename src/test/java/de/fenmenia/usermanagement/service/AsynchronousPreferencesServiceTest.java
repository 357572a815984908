/*
 * Drives AsynchronousPreferencesService through its queue. Values set for the current principal
 * wait in service.queue until processQueue sends them, and reading back afterwards shows what
 * arrived. The current principal comes from the Spring Security context, which logIn fills. Each
 * test clears that context in finally, so later code on the same thread does not inherit a
 * logged-in principal.
 */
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

  /** Makes the principal with this id the current one. */
  private static void logIn(long id) {
    // The name is derived from the id, for example logIn(16) gives "principal16" with id 16. The
    // id is set separately because it is what the service reads for the principal.
    Principal principal = new Principal("principal" + id);
    principal.setId(id);
    SecurityContextHolder.getContext()
        .setAuthentication(new PreAuthenticatedAuthenticationToken(principal, null, List.of()));
  }

  @Test
  void queuedChangesReachTheServiceWithTheLatestValueOfEachKey() throws Exception {
    AsynchronousPreferencesService service =
        context(host()).getBean(AsynchronousPreferencesService.class);
    logIn(1);
    try {
      service.setValueForCurrentPrincipal("theme", "light");
      // Same key again before processing: the assertion expects only the later "dark" to arrive,
      // not "light".
      service.setValueForCurrentPrincipal("theme", "dark");
      service.setValueForCurrentPrincipal("language", "de");
      service.processQueue();
      assertEquals(Map.of("theme", "dark", "language", "de"),
          service.getValuesForCurrentPrincipal());
    } finally {
      SecurityContextHolder.clearContext();
    }
  }

  @Test
  void aFailedCallKeepsItsChangesForTheNextRunAndTheOthersStillGo() throws Exception {
    AsynchronousPreferencesService service =
        context(host()).getBean(AsynchronousPreferencesService.class);
    try {
      logIn(16); // unknown to the stand-in, which refuses it; sent before principal 1
      service.setValueForCurrentPrincipal("colour", "red");
      logIn(1);
      service.setValueForCurrentPrincipal("colour", "blue");
      // One run handles both queued changes: the first, for principal 16, is refused, and the
      // second, for principal 1, must still be sent.
      service.processQueue();
      assertEquals("blue", service.getValuesForCurrentPrincipal().get("colour"));
      // The refused change is the only entry left, read straight from the package-visible queue.
      // Its value "red" shows it is kept for the next processQueue rather than dropped.
      assertEquals(1, service.queue.size());
      assertEquals("red", service.queue.peek().value);
    } finally {
      SecurityContextHolder.clearContext();
    }
  }
}
