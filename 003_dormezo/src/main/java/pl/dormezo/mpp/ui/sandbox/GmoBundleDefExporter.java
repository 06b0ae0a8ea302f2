/*
 * Fetches a profile's bundle definition from the sandbox service, renders it with the definition
 * pretty printer and writes the text as UTF-8 into the caller's stream.
 */
package pl.dormezo.mpp.ui.sandbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.util.StreamUtils;

import pl.dormezo.hyperon.persistence.config.DefinitionPrinter;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxService;

public class GmoBundleDefExporter {

    private final GmoSandboxService service;

    public GmoBundleDefExporter(GmoSandboxService service) {

        this.service = service;
    }

    public void export(ByteArrayOutputStream out, String profile) throws IOException {
        BundleDef def = service.getDefinition(profile, true, true);
        String print = DefinitionPrinter.prettyPrinter(def).print();
        // The stream is neither reset nor closed, so the text is appended after anything already
        // in it.
        StreamUtils.copy(print, Charset.forName("UTF-8"), out);
    }
}
