/*
 * Creates RestTemplates that share one HttpComponents request factory, so timeouts set through
 * setRequestTimeoutMillis apply to every template made here. Each template treats no response as
 * an error, which leaves status checks to the caller. A basic authorization interceptor is added
 * only when credentials are given.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.support.BasicAuthorizationInterceptor;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import pl.dormezo.mpp.mp.helper.url.Credentials;

class RestTemplateFactory {
  private static final Logger LOG = LoggerFactory.getLogger(PublishNotifierProvider.class);
  /**
   * Reporting no errors keeps RestTemplate from throwing on 4xx or 5xx responses, and
   * PublishNotifier then judges success from the status code.
   */
  private ResponseErrorHandler responseErrorHandler = new ResponseErrorHandler() {
    @Override
    public boolean hasError(ClientHttpResponse response) {
      return false;
    }

    @Override
    public void handleError(ClientHttpResponse response) {
      // nothing
    }
  };

  private HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();

  /**
   * One value sets the connect, connection-request and read timeouts alike, in milliseconds.
   */
  public void setRequestTimeoutMillis(int requestTimeoutMillis) {
    requestFactory.setConnectTimeout(requestTimeoutMillis);
    requestFactory.setConnectionRequestTimeout(requestTimeoutMillis);
    requestFactory.setReadTimeout(requestTimeoutMillis);
  }

  public RestTemplate getRestTemplate(Credentials credentials) {
    LOG.debug("Preparing RestTemplate");
    RestTemplate rest = new RestTemplate(requestFactory);
    rest.setErrorHandler(responseErrorHandler);

    if (credentials != null) {
      rest.getInterceptors().add(new BasicAuthorizationInterceptor(credentials.getUsername(), credentials.getPassword()));
    }
    return rest;
  }
}
