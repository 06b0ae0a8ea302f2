/*
 * Boots the program's web application context against an in-memory database and posts to the pack
 * upload endpoint through MockMvc, with the security filter chain placed in front of it. The
 * static block sets the database property before the Spring runner builds the context. The
 * autowired context supplies both the MockMvc setup and the filter bean, and the zip helper of
 * SuperpackFileUploadTest builds the pack. The same pack is sent twice, once with correct Basic
 * credentials and once with a wrong password.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.rest;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import pl.dormezo.mpp.configuration.servlet.VaadinConfiguration;

/**
 * POST /superpack/upload through the program's web context, with its security filter chain mapped
 * as VaadinContextInitializer maps it: signed in with HTTP Basic, the pack's setProfile step (which
 * needs the current user) runs; a wrong password answers 401.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = VaadinConfiguration.class)
public class SuperpackFileUploadSignInTest {

    static {
        // Runs when the class is loaded, which is before the runner creates the context, so the
        // configuration already sees this URL; sql.syntax_ora makes HSQLDB accept Oracle-style
        // SQL.
        System.setProperty("mpp.database.url", "jdbc:hsqldb:mem:gui-test;sql.syntax_ora=true");
    }

    @Autowired
    private WebApplicationContext context;

    @Test
    public void uploadRunsSignedInWithHttpBasicAndAnswers401ToAWrongPassword() throws Exception {
        // webAppContextSetup does not apply servlet filters by itself, so the security chain is
        // added here. Without it the request would reach the controller unauthenticated and the
        // 401 case could never happen. Only paths under /superpack/ pass through the chain.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilter(context.getBean("springSecurityFilterChain", Filter.class), "/superpack/*").build();
        // Two steps, so a successful run reports Executed:2; setProfile names the profile that
        // createProfile makes just before it.
        MockMultipartFile pack = new MockMultipartFile("file", "pack.zip", "application/zip",
                SuperpackFileUploadTest.zip("<mpp-pack><createProfile code=\"REST\"/><setProfile profile=\"REST\"/></mpp-pack>"));

        mvc.perform(fileUpload("/superpack/upload").file(pack).header("Authorization", basic("admin:admin")))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Executed:2")))
                .andExpect(content().string(containsString("setProfile: OK")));
        // The same multipart file is sent again, since its bytes are held in memory; only the
        // password part of the credentials differs.
        mvc.perform(fileUpload("/superpack/upload").file(pack).header("Authorization", basic("admin:wrong")))
                .andExpect(status().isUnauthorized());
    }

    /**
     * Builds the Basic header value: the "user:password" text as UTF-8 bytes, Base64-encoded and
     * prefixed with "Basic ".
     */
    private static String basic(String userAndPassword) {
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }
}
