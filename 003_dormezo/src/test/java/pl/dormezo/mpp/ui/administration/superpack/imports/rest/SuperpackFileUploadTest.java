/*
 * Calls the upload controller directly, with no Spring context, and uses JDK dynamic proxies in
 * place of the service provider. The region-service proxy answers true only to isActiveSession.
 * The provider proxy hands out that region service for getRegionService and null for every other
 * method. The pack's first step therefore fails, and the response must carry status 500 plus a
 * count of how many steps ran. The zip helper is package-private so that the sign-in test in the
 * same package reuses it.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;

import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * POST /superpack/upload: a pack that a step stops answers 500 and tells how many of its steps ran.
 */
public class SuperpackFileUploadTest {

    @Test
    public void stoppedPackAnswersWithTheStepsThatRan() throws Exception {
        // Every call returns whether the method is isActiveSession, so the session check always
        // sees an active session and the checkNoActiveSession step fails with its message.
        RegionService regions = (RegionService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RegionService.class}, (proxy, method, args) -> "isActiveSession".equals(method.getName()));
        GuiServiceProvider services = (GuiServiceProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GuiServiceProvider.class}, (proxy, method, args) -> "getRegionService".equals(method.getName()) ? regions : null);
        // onBusinessError="STOP" ends the pack at the first step, so createProfile is never run:
        // two steps are counted and one is executed.
        String pack = "<mpp-pack><checkNoActiveSession message=\"busy\" onBusinessError=\"STOP\"/>"
                + "<createProfile code=\"NEVER\"/></mpp-pack>";

        ResponseEntity<String> response = new SuperpackFileUpload(services)
                .upload(new MockMultipartFile("file", "pack.zip", "application/zip", zip(pack)));

        // A stopped pack is reported as a server error, not as a 200 with an error body.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
        assertTrue(response.getBody(), response.getBody().contains("Steps:2\n Executed:1\n"));
        assertTrue(response.getBody(), response.getBody().contains("checkNoActiveSession: ERR - busy"));
    }

    /**
     * Packs the XML as the single entry named SuperpackFile.CONFIG_FILE in an in-memory zip.
     * Closing the stream at the end of try-with-resources writes the zip's central directory
     * before toByteArray runs; reading the bytes earlier would give an incomplete archive.
     */
    static byte[] zip(String packXml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(SuperpackFile.CONFIG_FILE));
            out.write(packXml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }
}
