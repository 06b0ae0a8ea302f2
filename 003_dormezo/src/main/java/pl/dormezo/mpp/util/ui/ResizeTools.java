/*
 * Estimates how many 25-pixel table rows fit in a window of a given height, after taking off fixed
 * space for the title, margins, footer, table header and buttons.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.server.Page;
import com.vaadin.shared.ui.window.WindowMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResizeTools {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResizeTools.class);


    private ResizeTools() {
    }

    /**
     * Calculate max visible row of table for current screen size.
     *
     * @param height browser window height
     * @param mode   state of window
     * @return number of rows
     */
    public static int resizeTable(float height, WindowMode mode) {
        int heightToCalculation = 0;
        // Heights below 400 are raised to 400. A maximized window instead uses the browser height
        // minus 30 and ignores this minimum.
        int browswerHeight = (int)height < 400 ? 400 : (int)height; //set min height
        if (mode != null && mode == WindowMode.MAXIMIZED) {
            browswerHeight = Page.getCurrent().getBrowserWindowHeight() - 30;
        }
        if (!Page.getCurrent().getWebBrowser().isFirefox()) {
            browswerHeight = browswerHeight - 4;
        }
        int titleHeight = 37;
        int topSpace = 18;
        int tableHeaderHeight = 40;
        int tableButtonSpace = 15;
        int buttonLayoutHeight = 26;
        int bottomSpace = 20;
        int footerHeight = 25;

        int commonToSubtract = titleHeight + topSpace + bottomSpace;
        if (mode == null || mode != WindowMode.MAXIMIZED) {
            commonToSubtract += footerHeight;
        }
        commonToSubtract += topSpace + bottomSpace;
        // The fixed space totals 219 pixels, or 194 when maximized because the footer is left out;
        // the top and bottom spaces are each counted twice.
        commonToSubtract += tableHeaderHeight + tableButtonSpace + buttonLayoutHeight;

        heightToCalculation = browswerHeight - commonToSubtract;
        final int rowHeight = 25;

        int records = heightToCalculation / rowHeight;

        LOGGER.info("resizing: {}, {}, {}", heightToCalculation, records, height);
        //prevent scroll under out page
        if (records * rowHeight > heightToCalculation - buttonLayoutHeight) {
            LOGGER.trace("resizing: minus one row");
            records--;
        }
        return records;
    }

}
