/*
 * Writes a domain model to one XML file in a temporary directory. The two-argument constructor
 * selects a definition export, while the four-argument one carries product data.
 * createReportAsFile builds a DomainXMLExporter, builds its root element with progress reporting,
 * and writes the marshalled XML as UTF-8. The exporter is kept in the inherited field so that
 * setCancelled can reach it.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.exports.AbstractXMLExporter;
import pl.dormezo.mpp.exports.DomainXMLExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.utils.FileName;

public class DomainToXMLFileProcessor extends AbstractReportToFileProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainToXMLFileProcessor.class);

    private DomainExpImpService exportService;
    private String productCode;
    private Integer productId;
    private String profileCode;
    /**
     * Set only by the two-argument constructor. It switches both the file prefix and the exporter
     * variant.
     */
    private boolean definitionExport;



    public DomainToXMLFileProcessor(DomainExpImpService exportService, String profileCode, Integer productId, String productCode) {
        this.exportService = exportService;
        this.profileCode = profileCode;
        this.productId = productId;
        this.productCode = productCode;
    }


    public DomainToXMLFileProcessor(DomainExpImpService exportService, String profileCode) {
        this.exportService = exportService;
        this.profileCode = profileCode;
        this.definitionExport = true;
    }


    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener) throws IOException {
        LOGGER.debug("domain export");
        List<String> createdFiles = new ArrayList<>();
        String filename = formatFileName();
        // Stored in the inherited xmlExporter field rather than a local, so a concurrent
        // setCancelled call reaches the running exporter.
        xmlExporter = createImporter();
        xmlExporter.createRootElement(progressListener);
        LOGGER.info("adding file: {}", filename);
        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
            out.write(xmlExporter.marshal().getBytes(StandardCharsets.UTF_8));
        } catch (JAXBException e) {
            LOGGER.error("", e);
            throw new MpException(e.getMessage(), e);
        }
        createdFiles.add(filename);
        return createdFiles;
    }

    /**
     * Builds the name anew on each call from FileName.systime().
     */
    @Override
    public String getFileName() {
        return formatFileName();
    }

    /**
     * Assembles prefix, system time, suffix and extension, for example "domain_" + time +
     * "_P1_CAR" + ".xml" for profile P1 and product CAR.
     */
    protected String formatFileName() {
        return getPrefix() + FileName.systime() + getSuffix() + ".xml";
    }

    protected String getPrefix() {
        if (!definitionExport) {
            return "domain_";
        }
        return "domain_definition_";
    }


    /**
     * Uses the logged-in profile code from LoginHelper, not the profileCode field. The product
     * code is appended only when it is not blank.
     */
    private String getSuffix() {
        StringBuilder suf = new StringBuilder("_");
        suf.append(LoginHelper.getCurrentProfileCode());
        if (StringUtils.isNotBlank(productCode)) {
            suf.append("_");
            suf.append(productCode);
        }
        return suf.toString();
    }

    /**
     * A non-null productId takes precedence. Otherwise the definition flag picks the definition
     * variant, and failing both a plain profile export is built.
     */
    private AbstractXMLExporter<?> createImporter() {
        if (this.productId != null) {
            return new DomainXMLExporter(exportService, profileCode, productId);
        }
        if (definitionExport) {
            return new DomainXMLExporter(exportService, profileCode, true);
        }
        return new DomainXMLExporter(exportService, profileCode);
    }


    @Override
    public int howManyPositions() {
        return 3;
    }
}
