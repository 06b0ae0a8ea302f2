/*
 * Builds one PublishNotifier per entry of the urlsWithPassword property at startup and keys it by
 * the URL with the password removed, the same key stored in notification actions. Each notifier
 * gets its own RestTemplate carrying the URL's user info as credentials. Malformed entries are
 * logged by zero-based position and skipped. A repeated key is logged and ignored, so the first
 * entry wins. getUrls returns the live key set of the map, and getNotifier returns null for an
 * unknown key.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import pl.dormezo.mpp.mp.helper.url.Credentials;
import pl.dormezo.mpp.mp.helper.url.UrlHelper;

@Component
class PublishNotifierProvider {
  private static final Logger LOG = LoggerFactory.getLogger(PublishNotifierProvider.class);
  static final String URLS_PROPERTY = "mpp.session.notify.onPublish.urlsWithPassword";
  private Map<String, PublishNotifier> notifiers = new HashMap<>();

  PublishNotifierProvider(RestTemplateFactory restTemplateFactory, @Value("${" + URLS_PROPERTY + ":}") String[] targetUrls) {

    for (int i = 0; i < targetUrls.length; i++) {
      String url = targetUrls[i];
      try {
        String urlWoPwd = UrlHelper.removePassword(url);
        LOG.debug("Preparing PublishNotifier for url '{}'", urlWoPwd);

        Credentials credentials = UrlHelper.getUserInfo(url);
        RestTemplate rest = restTemplateFactory.getRestTemplate(credentials);
        if (notifiers.containsKey(urlWoPwd)) {
          LOG.error("Multiple entries for URL '{}' in application property '{}'; only first entry will be used.",
            urlWoPwd, URLS_PROPERTY);
        } else {
          notifiers.put(urlWoPwd, new PublishNotifier(rest, url));
        }
      } catch (MalformedURLException e) {
        LOG.error("URL listed on position {} of application property '{}' has incorrect syntax and will NOT receive notifications of session publications.",
          i, URLS_PROPERTY);
      }
    }
  }

  PublishNotifier getNotifier(String urlWoPwd) {
    return notifiers.get(urlWoPwd);
  }

  Set<String> getUrls() {
    return notifiers.keySet();
  }
}
