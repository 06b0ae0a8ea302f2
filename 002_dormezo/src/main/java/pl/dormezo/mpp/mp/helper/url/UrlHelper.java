package pl.dormezo.mpp.mp.helper.url;

import java.net.MalformedURLException;
import java.net.URL;

import javax.validation.constraints.NotNull;

import org.springframework.web.util.UriComponentsBuilder;

public class UrlHelper {

    private UrlHelper() {
    }

    /**
     * Returns given url without password, example: http://user:password@host/path gives http://user@host/path (doesn't remove user info).
     *
     * @param url url to parse.
     * @return given url without password.
     */
    public static String removePassword(@NotNull String url) throws MalformedURLException {
        // Only the username is put back as user info. With no user info in the URL, the result has
        // none. A string that java.net.URL cannot parse throws MalformedURLException.
        Credentials credentials = getUserInfo(url);
        return UriComponentsBuilder.fromUriString(url).userInfo(credentials == null ? null : credentials.getUsername()).toUriString();
    }

    /**
     * Returns given url without password and user info if exists, example: http://user:password@host/path gives http://host/path
     *
     * @param url url to parse.
     * @return given url without username and password.
     */
    public static String removeUserInfo(@NotNull String url) throws MalformedURLException {
        // The string is checked with java.net.URL first, so an unparseable string fails here
        // instead of being rebuilt.
        throwExceptionIfInvalidUrl(url);
        return UriComponentsBuilder.fromUriString(url).userInfo(null).toUriString();
    }

    /**
     * Parsers and returns {@link Credentials} object for given url.
     *
     * @param url url to parse.
     * @return {@link Credentials} object for given url.
     */
    public static Credentials getUserInfo(@NotNull String url) throws MalformedURLException {
        URL decodedUrl = new URL(url);
        String userInfo = decodedUrl.getUserInfo();
        if (userInfo == null) {
            return null;
        }

        // Splits at the first colon only, so a password containing ':' stays whole. "u:p:q" gives
        // user "u" and password "p:q", while "u:" and "u" both give a null password.
        String[] userInfoComponents = userInfo.split(":", 2);
        if (userInfoComponents.length >= 2 && !userInfoComponents[1].isEmpty()) {
            return new Credentials(userInfoComponents[0], userInfoComponents[1]);
        }

        return new Credentials(userInfoComponents[0], null);
    }

    /**
     * Returns username form given url.
     *
     * @param url url to parse.
     * @return username form given url.
     */
    public static String getUsername(@NotNull String url) throws MalformedURLException {
        // Returns null when the URL has no user info.
        Credentials credentials = getUserInfo(url);
        if (credentials == null) {
            return null;
        }

        return credentials.getUsername();
    }

    /**
     * Returns password form given url.
     *
     * @param url url to parse.
     * @return password form given url.
     */
    public static String getPassword(@NotNull String url) throws MalformedURLException {
        // Returns null when there is no user info or no password.
        Credentials credentials = getUserInfo(url);
        if (credentials == null) {
            return null;
        }

        return credentials.getPassword();
    }

    /**
     * The URL is built only for its parse check and then discarded.
     */
    private static void throwExceptionIfInvalidUrl(String url) throws MalformedURLException {
        new URL(url);
    }
}
