/*
 * Shows a placeholder user icon at once and swaps in a Gravatar image from a background thread.
 * The constructor captures the current UI, so it must run where UI.getCurrent() is set. The task
 * switches on client polling, builds the avatar URL, sets it as the image source and finally turns
 * polling off, making every UI change through ui.access.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.timgroup.jgravatar.Gravatar;
import com.timgroup.jgravatar.GravatarDefaultImage;
import com.timgroup.jgravatar.GravatarRating;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.UITheme;

/**
 * Class used to asynchronically load and set for current user gravatar from http://www.gravatar.com
 *
 */
public class UserGravatar {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserGravatar.class);
  /**
   * One thread per instance: calling shutdown right after submit lets the single task finish, and
   * then the thread ends.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private Image image;
  private String email;
  private final UI ui = UI.getCurrent();

  public UserGravatar(String email) {
    this.email = email;
    image = new Image(null, UITheme.ICON_USER);
    executor.submit(new DownloadGravatarTask());
    executor.shutdown();
  }

  public Image getImage() {
    return image;
  }

  private String getGravatar80pxUrl(String email) {
    Gravatar gravatar = new Gravatar();
    gravatar.setRating(GravatarRating.GENERAL_AUDIENCES);
    gravatar.setDefaultImage(GravatarDefaultImage.IDENTICON);
    // Requests general-audience images; addresses without an avatar get a generated identicon.
    return gravatar.getUrl(email);
  }

  class DownloadGravatarTask implements Runnable {
    @Override
    public void run() {
      try {
        // Poll frequently so the client picks up the loaded image sooner
        ui.access(new Runnable() {
          @Override
          public void run() {
            // Polling every 500 ms lets the browser pick up the server-side image change without
            // any user action; the finally block sets -1 to stop polling.
            ui.setPollInterval(500);
          }
        });
        String gravatarUrl = getGravatar80pxUrl(email);
        LOGGER.info("gravatar url: " + gravatarUrl);
        final ExternalResource resource = new ExternalResource(gravatarUrl);
        ui.access(new Runnable() {
          @Override
          public void run() {
            image.setSource(resource);
          }
        });
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      } finally {
        ui.access(new Runnable() {
          @Override
          public void run() {
            ui.setPollInterval(-1);
          }
        });
      }
    }
  }
}
