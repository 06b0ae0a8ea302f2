/*
 * A REST endpoint that takes an uploaded superpack XML and returns a zip built by running its
 * steps through the export processor. Each request gets a new work directory and the upload is
 * saved there as pack.xml. The optional properties file and the process file are validated against
 * their XSD schemas, and the process file is unmarshalled into RestPackStepBean steps initialised
 * with the provider's FilterSerializator. GuiSuperpackProcessor then supplies the files that
 * BasicExporter packs into a zip with a time in its name, and the zip is streamed back as an
 * attachment. Validation and I/O failures become a 500 response.
 */
package pl.dormezo.mpp.ui.administration.superpack.export.rest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXB;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.export.SuperpackProcessor;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.RestPackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.export.GuiExportServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.export.GuiExportServiceProviderImpl;
import pl.dormezo.mpp.ui.administration.superpack.export.GuiSuperpackProcessor;
import pl.dormezo.mpp.ui.administration.superpack.imports.rest.SuperpackFileUpload;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.WorkDirUtils;
import pl.dormezo.mpp.utils.xml.XMLValidator;

@RestController
@RequestMapping("/superpack")
public class SuperPackFileDownload {

    /**
     * The logger is created for SuperpackFileUpload, so entries from this controller appear under
     * that class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SuperpackFileUpload.class);
    private final GuiExportServiceProvider serviceProvider;

    /**
     * The provider is injected as the concrete GuiExportServiceProviderImpl type but used only
     * through the GuiExportServiceProvider interface.
     */
    @Autowired
    public SuperPackFileDownload(GuiExportServiceProviderImpl serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * The multipart field "file" carries the pack XML. Each call works in its own new directory
     * from WorkDirUtils.
     */
    @PostMapping(value = "/download", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = {"application/zip"})
    public ResponseEntity download(@RequestParam("file") MultipartFile inputFile) {
        String tmpDir = WorkDirUtils.createNewWorkDirectory();
        return exportSuperPack(tmpDir, inputFile);
    }

    /**
     * IOException and HyperonRuntimeException from saving, validating or exporting are logged and
     * returned as a 500 with the exception message as the body.
     */
    private ResponseEntity<?> exportSuperPack(String tmpDir, MultipartFile inputFile) {
        try {
            String xmlPath = savePackXML(tmpDir, inputFile);
            if (Objects.nonNull(xmlPath)) {
                return exportSuperPack(tmpDir, xmlPath);
            } else {
                return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException | HyperonRuntimeException e) {
            LOGGER.error("", e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private ResponseEntity<?> exportSuperPack(String tmpDir, String xmlPath) throws IOException {
        // The processor gets the text of the uploaded pack.xml, while the step beans come from the
        // process file that SuperpackFile resolves from that path.
        String xml = FileUtils.readFileToString(new File(xmlPath), Charset.forName("UTF-8"));
        List<BasicPackStepBean> importAction = getImportActions(xmlPath);

        // The name is built from "superpack", a time part and the extension offline.zip. The same
        // string names the zip on disk and in the Content-Disposition header.
        String zipFileName = FileName.name("superpack").time().ext("offline.zip").get();
        Path zipPath = exportToZip(xml, importAction, zipFileName, tmpDir);
        // The zip is streamed from disk as the response body rather than read into memory here.
        InputStreamResource resource = new InputStreamResource(new FileInputStream(zipPath.toFile()));

        HttpHeaders headers = new HttpHeaders();
        // The attachment disposition tells clients to save the body under the generated zip name.
        headers.add("Content-Disposition", "attachment; filename=" + zipFileName);

        return new ResponseEntity<>(resource, headers, HttpStatus.OK);
    }

    private Path exportToZip(String xml, List<BasicPackStepBean> importAction, String zipFileName, String path) {
        // The processor acts as the exporter's files provider. The stub listener discards every
        // progress event the processor reports.
        SuperpackProcessor processor = new GuiSuperpackProcessor(xml, importAction, serviceProvider);
        processor.setProcessProgressListener(new StubProcessListener());
        BasicExporter exporter = new BasicExporter(BasicExporter.FileType.ZIP);
        exporter.addFilesProvider(processor);
        // The zip is written under the request's work directory, and the returned Path is the file
        // that is then streamed.
        return exporter.exportToFile(Paths.get(zipFileName), Paths.get(path));
    }

    /**
     * Only the process steps become beans here. The properties file is checked against its schema
     * but produces no steps, unlike in PackImporter.
     */
    private List<BasicPackStepBean> getImportActions(String xmlPath) throws IOException {
        SuperpackFile superpackFile = new SuperpackFile(xmlPath);
        List<BasicPackStepBean> result = new ArrayList<>();
        String xml = FileUtils.readFileToString(new File(superpackFile.getProcessFile()), Charset.forName("UTF-8"));
        MppPack mppPack = JAXB.unmarshal(new StringReader(xml), MppPack.class);

        addSteps(result, mppPack);
        return result;
    }

    private void addSteps(List<BasicPackStepBean> result, MppPack mppPack) {
        // The candidates are MppPack's public member classes, and each step object is matched
        // against all of them.
        List<Class> stepsClass = new ArrayList<>(Arrays.asList(MppPack.class.getClasses()));

        for (Serializable step : mppPack.getCheckNoActiveSessionOrCreateProfileOrSetProfile()) {
            for (Class stepClass : stepsClass) {
                addStep(result, step, stepClass);
            }
        }
    }

    /**
     * The step is added only when its runtime class is exactly stepClass, so subclasses do not
     * match.
     */
    protected void addStep(List<BasicPackStepBean> steps, Serializable step, Class stepClass) {
        if (stepClass.equals(step.getClass())) {
            try {
                addStep(steps, stepClass.getName(), Class.forName(stepClass.getName()).cast(step));
            } catch (ClassNotFoundException e) {
                LOGGER.error("", e);
            }
        }
    }

    /**
     * The bean receives the FilterSerializator in initStep and gets no FilterFactory filters.
     * Reflection failures are logged and the step is left out of the result.
     */
    private void addStep(List<BasicPackStepBean> steps, String className, Object stepData) {
        try {
            Class<?> stepClass = Class.forName(className);
            RestPackStepBean stepBean = new RestPackStepBean(stepClass.newInstance());
            stepBean.initStep(stepData, serviceProvider.getFilterSerializator());
            steps.add(stepBean);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LOGGER.error("", e);
        }
    }

    private String savePackXML(String tmpDir, MultipartFile inputFile) throws IOException {
        // A null or empty upload is rejected before anything is written to disk.
        if (inputFile != null && !inputFile.isEmpty()) {
            String fileName = inputFile.getOriginalFilename();
            // Only the original filename's suffix is checked, and the check is case-sensitive, so
            // "pack.XML" is rejected.
            if (fileName.endsWith(".xml")) {
                // Whatever the upload was called, it is stored as pack.xml in the work directory.
                Path path = Paths.get(tmpDir, "pack.xml");
                FileUtils.copyInputStreamToFile(inputFile.getInputStream(), path.toFile());
                LOGGER.info("File uploaded to {}", path.toAbsolutePath());
                SuperpackFile superpackFile = new SuperpackFile(path.toAbsolutePath().toString());
                // The properties schema is checked only when SuperpackFile reports property
                // definitions, while the process file is checked on every upload. Either failure
                // stops the request before any export.
                if (superpackFile.isPropertiesToDefine()) {
                    validateProperties(superpackFile.getPropertiesFile());
                }
                isValidPack(superpackFile.getProcessFile());
                return path.toAbsolutePath().toString();
            } else {
                throw new HyperonRuntimeException("Incorrect file - must be xml");
            }
        } else {
            throw new HyperonRuntimeException("'file' header element must define imported superpack");
        }
    }

    private void validateProperties(String propertiesFile) throws IOException {
        // try-with-resources closes the stream whether validation passes or fails. A SAXException
        // is wrapped in a HyperonRuntimeException with a localized message, while an IOException
        // propagates as it is.
        try (InputStream stream = new FileInputStream(propertiesFile)) {
            XMLValidator.validate(stream, "schema/properties.xsd");
        } catch (SAXException e) {
            LOGGER.error("", e);
            throw new HyperonRuntimeException(Messages.message("superpack.exp.properties.error", e.getMessage()));
        }
    }

    /**
     * This works like validateProperties, but it validates against the pack schema and uses its
     * own message key.
     */
    private void isValidPack(String packFile) throws IOException {
        try (InputStream stream = new FileInputStream(packFile)) {
            XMLValidator.validate(stream, "schema/mpp-pack.xsd");
        } catch (SAXException e) {
            LOGGER.error("", e);
            throw new HyperonRuntimeException(Messages.message("superpack.exp.pack.error", e.getMessage()));
        }
    }

    /**
     * Every callback is empty, so all progress the processor reports during a REST export is
     * ignored.
     */
    private final class StubProcessListener implements ProcessProgressListener {
        @Override
        public void setHeadTotal(int total) {

        }

        public void setSubheadingTotal(int total) {

        }

        @Override
        public void processHeadPosition(int current, String message) {

        }

        public void processSubheading(int current, String message) {

        }

        @Override
        public void processIsFinished(String message) {

        }
    }

}
