/*
 * Answers root endpoints. /health returns one of nine phrases picked at random as plain text.
 * /version prints the build version from the mpp.build.version property. / redirects to the Vaadin
 * UI at /app.
 */
package pl.dormezo.mpp.controller;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/")
public class RootController {

    /**
     * A single static generator serves every request; java.util.Random may be called from several
     * threads at once.
     */
    private static final Random RAND = new Random();

    private static final String[] HEALTH_MESSAGES = {
            "good",
            "never better",
            "fine",
            "good enough",
            "healthy and well",
            "better than average",
            "all right",
            "okey dokey",
            "hunky-dory"
    };

    /**
     * Filled from the mpp.build.version property and printed unchanged by /version.
     */
    @Value("${mpp.build.version}")
    private String hyperonVersion;

    public RootController() {
    }

    @GetMapping(
            value = "/health",
            produces = { MediaType.TEXT_PLAIN_VALUE }
    )
    public void health(HttpServletResponse response) throws IOException {
        response.setHeader("Content-Disposition", "inline");
        response.setHeader("Content-Type", "text/plain");

        // nextInt(9) returns 0 to 8, so any of the nine phrases can be chosen.
        int index = RAND.nextInt(RootController.HEALTH_MESSAGES.length);
        response.getWriter().println(HEALTH_MESSAGES[index]);
    }

    @GetMapping(
            value = "/version",
            produces = { MediaType.TEXT_PLAIN_VALUE }
    )
    public void version(HttpServletResponse response) throws IOException {
        response.setHeader("Content-Disposition", "inline");
        response.setHeader("Content-Type", "text/plain");

        PrintWriter writer = response.getWriter();
        writer.println(hyperonVersion);
    }

    /**
     * Sends the browser to /app, where the Vaadin servlet is mapped.
     */
    @GetMapping("/")
    public String redirectToLoginPage() {
        return "redirect:/app";
    }
}
