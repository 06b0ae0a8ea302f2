/*
 * Refreshes the main page layout file by downloading it from the configured URL and copying it
 * line by line over the file in the work directory. With no URL set, each call returns at once and
 * logs a debug note at most once a day. The timestamp field times a download and also marks the
 * last no-URL note, so each download also resets the daily log timer.
 */
package pl.dormezo.mpp.ui.products;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.utils.WorkDirUtils;

public class TopViewScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(TopViewScheduler.class);

    private String url;

    long timestamp;

    public void updateMainPage() {
        // A blank check covers a null, empty or whitespace-only url.
        if (StringUtils.isBlank(url)) {
            logOnceADay();
            return;
        }
        LOG.debug("enter update main page based on url: {}", url);
        timestamp = System.currentTimeMillis();
        readFromURL();
        LOG.debug("exit update main page based on url: {} - took {} msek", url, System.currentTimeMillis() - timestamp);
    }

    private void readFromURL() {
        try {
            URL oracle = new URL(url);
            readAndSaveLayout(oracle);
        } catch (MalformedURLException e) {
            LOG.error("layout url problem:", e);

        }
    }

    private void logOnceADay() {
        // Because timestamp starts at zero, the first call without a URL logs immediately.
        if (System.currentTimeMillis() - timestamp > DateUtils.MILLIS_PER_DAY) {
            timestamp = System.currentTimeMillis();
            LOG.debug("update main page not working - no url");
        }
    }

    private void readAndSaveLayout(final URL oracle) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()))) {
            // The output file is opened only after the URL stream opens, so a failed connection
            // leaves the existing layout file untouched.
            try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(WorkDirUtils.getLayoutFile())))) {
                String inputLine;
                // save all lines
                while ((inputLine = in.readLine()) != null) {
                    out.println(inputLine);
                }
            }
        } catch (IOException e) {
            // Errors are only logged, and the next call tries the download again.
            LOG.error("layout readAndSave problem:", e);
        }
    }
}
