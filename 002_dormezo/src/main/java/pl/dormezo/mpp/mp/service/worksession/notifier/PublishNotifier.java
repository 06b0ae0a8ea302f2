/*
 * Posts a set of element logs as JSON to one target URL with its user info stripped.
 * Authentication comes from the RestTemplate's interceptor when credentials were given. Only a 2xx
 * status counts as success; other statuses arrive as plain responses, and a RestClientException is
 * logged and returns false.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.net.MalformedURLException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import pl.dormezo.mpp.mp.helper.url.UrlHelper;

class PublishNotifier {
  private static final Logger LOG = LoggerFactory.getLogger(PublishNotifier.class);
  private RestTemplate rest;
  private String urlWithoutUserInfo;

  PublishNotifier(RestTemplate rest, String url) throws MalformedURLException {
    this.rest = rest;
    urlWithoutUserInfo = UrlHelper.removeUserInfo(url);
  }

  boolean sendNotification(Set<ElementOperationLog> sessionElements) {
    try {
      return rest.postForEntity(urlWithoutUserInfo, sessionElements, Object.class)
        .getStatusCode().is2xxSuccessful();
    } catch (RestClientException e) {
      LOG.warn("Error while sending POST request to '{}'", urlWithoutUserInfo, e);
      return false;
    }
  }
}
