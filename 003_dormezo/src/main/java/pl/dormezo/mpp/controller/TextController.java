/*
 * Base class for controllers that print text inside an HTML page. begin sets an HTML UTF-8 content
 * type and writes the opening html, body and pre tags. Either end overload writes the closing
 * tags, so a handler calls begin before writing and one end afterwards.
 */
package pl.dormezo.mpp.controller;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TextController {

    /**
     * getClass() names the logger after the concrete subclass.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected PrintWriter begin(HttpServletResponse response) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write("<html><body><pre>");
        return writer;
    }

    protected void end(PrintWriter writer) {
        writer.write("</pre></body></html>");
    }

    protected void end(HttpServletResponse response) throws IOException {
        response.getWriter().write("</pre></body></html>");
    }
}
