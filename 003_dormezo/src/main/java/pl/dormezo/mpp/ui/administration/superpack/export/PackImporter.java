/*
 * A progress window that loads an uploaded superpack XML into a table container of GuiPackStepBean
 * steps. The inherited upload flow gets its MassImporter from initMassImporter. In the inner
 * PackImporterGui all the work happens in processUploadedFile; its hooks for progress and results
 * are empty or return fixed values. processUploadedFile puts the upload under the name pack.xml,
 * reads the optional property definitions and then the process steps, and wraps each unmarshalled
 * JAXB object in a step bean with filters from FilterFactory. Only after all of that does it
 * replace the container contents and close the window. Property steps always come before process
 * steps in the resulting list.
 */
package pl.dormezo.mpp.ui.administration.superpack.export;

import com.vaadin.v7.data.util.BeanItemContainer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.FilterFactory;
import pl.dormezo.mpp.ui.administration.superpack.GuiPackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class PackImporter extends AbstractFileImporterProgressWindow {

    private static final long serialVersionUID = 6845447016291051964L;
    private static final Logger LOGGER = LoggerFactory.getLogger(PackImporter.class);
    /**
     * This is the data behind the table. Its items are replaced only after the whole file has been
     * parsed.
     */
    private BeanItemContainer<GuiPackStepBean> container;
    /**
     * The field is transient, so it is not kept if the window is serialized and is null
     * afterwards.
     */
    private transient FilterDataProvider dataProvider;
    private List<String> allProfiles;
    private transient RegionService regionService;

    public PackImporter(BeanItemContainer<GuiPackStepBean> container, FilterDataProvider dataProvider, List<String> allProfiles, RegionService regionService) {
        super(Messages.message("superpack.exp.load.title"));
        this.container = container;
        this.dataProvider = dataProvider;
        this.allProfiles = allProfiles;
        this.regionService = regionService;
    }

    @Override
    protected MassImporter initMassImporter() {
        return new PackImporterGui();
    }

    private final class PackImporterGui implements MassImporter {

        @Override
        public boolean showFinishResults() {
            return false;
        }

        @Override
        public void setProgressListener(ProgressListener progressListener) {

        }

        @Override
        public void setDetailProgressListener(IntegerProgressListener progressListener) {

        }

        @Override
        public void processUploadedFile() throws IOException {
            // The upload is copied under the name pack.xml in its own directory unless it already
            // has that name, so a file is never copied onto itself. SuperpackFile is then opened
            // on that path.
            File file = new File(WorkDirUtils.getDirnameFromFullPath(uploadedFilename) + "pack.xml");
            if (!StringUtils.equals(WorkDirUtils.getFilenameFromFullPath(uploadedFilename), "pack.xml")) {
                FileUtils.copyFile(new File(uploadedFilename), file);
            }
            SuperpackFile superpackFile = new SuperpackFile(file.getAbsolutePath());
            List<GuiPackStepBean> steps = new ArrayList<>();
            //properties
            if (superpackFile.isPropertiesToDefine()) {
                // SuperpackFile names a separate properties file. Each Property unmarshalled from
                // it becomes its own step, ahead of the process steps.
                String xml = FileUtils.readFileToString(new File(superpackFile.getPropertiesFile()), StandardCharsets.UTF_8);
                Properties properties = JAXB.unmarshal(new StringReader(xml), Properties.class);
                for (Properties.Property property : properties.getProperty()) {
                    addStep(steps, Properties.Property.class.getName(), property);
                }
            }
            //steps
            String xml = FileUtils.readFileToString(new File(superpackFile.getProcessFile()), StandardCharsets.UTF_8);
            // Any failure to read or unmarshal the file propagates from this method before the
            // container is touched, so steps loaded earlier stay visible.
            MppPack mppPack = JAXB.unmarshal(new StringReader(xml), MppPack.class);
            addSteps(steps, mppPack);

            // The list replaces the old items rather than adding to them, and it does so only once
            // parsing has fully succeeded.
            container.removeAllItems();
            container.addAll(steps);
            close();
        }

        void addSteps(List<GuiPackStepBean> steps, MppPack mppPack) {
            // The candidate step types are the public member classes of MppPack. Each step object
            // is compared with every one of them.
            List<Class> stepsClass = new ArrayList<>(Arrays.asList(MppPack.class.getClasses()));

            // Each step is added at most once, because only an exact class match passes. A step
            // whose class is not among the candidates is dropped without a log entry.
            for (Serializable step : mppPack.getCheckNoActiveSessionOrCreateProfileOrSetProfile()) {
                for (Class stepClass : stepsClass) {
                    addStep(steps, step, stepClass);
                }
            }
        }

        void addStep(List<GuiPackStepBean> steps, Serializable step, Class stepClass) {
            if (stepClass.equals(step.getClass())) {
                try {
                    // The class is looked up again by name so the step can be cast to it before it
                    // is passed on to the method that builds the bean.
                    addStep(steps, stepClass.getName(), Class.forName(stepClass.getName()).cast(step));
                } catch (ClassNotFoundException e) {
                    LOGGER.error("", e);
                }
            }
        }

        /**
         * Creates a fresh instance of the named class through its no-argument constructor, copies
         * the unmarshalled data into it with initStep, and attaches the UI filters. A reflection
         * failure is logged and the step is skipped, so the list can hold fewer steps than the
         * file.
         */
        private void addStep(List<GuiPackStepBean> steps, String className, Object stepData) {
            try {
                Class<?> stepClass = Class.forName(className);
                GuiPackStepBean stepBean = new GuiPackStepBean(stepClass.newInstance());
                stepBean.initStep(stepData);
                FilterFactory.createFilter(stepBean, dataProvider, allProfiles, regionService);
                steps.add(stepBean);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                LOGGER.error("", e);
            }
        }

        @Override
        public boolean isDetailProgressActive() {
            return false;
        }

        @Override
        public String getObjectHeader() {
            return null;
        }

        @Override
        public void handleResult() {

        }

        @Override
        public ImportStatus getImportStatus() {
            // Returns a new, empty status, because nothing in this importer records results.
            return new ImportStatus();
        }
    }

}
