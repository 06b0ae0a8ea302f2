/*
 * Builds the DomainDefinition root for a domain XML export. It asks DomainExpImpService for a
 * profile's types and, unless only definitions are wanted, for its elements. The constructor that
 * is used picks the mode: a product id limits the export to one product, the boolean flag limits
 * it to definitions, and using neither gives a full export. createRootElement reports three steps
 * to the progress listener and checks once for a cancel request made through setCancel.
 */
package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.ExportType;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.utils.Messages;

public class DomainXMLExporter extends AbstractXMLExporter<DomainDefinition> {

    private DomainExpImpService exportService;
    private Integer productId;
    private boolean onlyDefinition;
    private boolean canceled;
    private String profileCode;

    public DomainXMLExporter(DomainExpImpService exportService, String profileCode) {
        this.exportService = exportService;
        this.profileCode = profileCode;
        // Every constructor goes through this one, so onlyDefinition stays false when a product id
        // is given. The constructors never set both modes together.
        onlyDefinition = false;
    }

    public DomainXMLExporter(DomainExpImpService exportService, String profileCode, Integer productId) {
        this(exportService, profileCode);
        this.productId = productId;
    }

    public DomainXMLExporter(DomainExpImpService exportService, String profileCode, boolean onlyDefinition) {
        this(exportService, profileCode);
        this.onlyDefinition = onlyDefinition;
    }


    @Override
    public void createRootElement(ProgressListener progressListener) {
        progressListener.nextFile(Messages.message("domain.export.step1"));
        rootElement = createDomainDefinition(productId, onlyDefinition);
        rootElement.setDomainTypes(exportService.findTypes(profileCode));
        // Cancellation is checked only here, after the types are loaded. If it is set, rootElement
        // keeps its types but has no elements, and steps two and three are never reported. A
        // cancel that arrives after this check has no effect.
        if (canceled) return;
        progressListener.nextFile(Messages.message("domain.export.step2"));
        if (!onlyDefinition) {
            // productId is null in a full export and is passed to the service as it is.
            rootElement.setDomainElements(exportService.findAllElements(profileCode, productId));
        }
        progressListener.nextFile(Messages.message("domain.export.step3"));

    }

    /**
     * Chooses the export type. A product id wins over the flag. For example, productId 5 gives
     * SINGLE_PRODUCT even when onlyDefinition is true, null with true gives DEFINITION_ONLY, and
     * null with false gives ALL.
     */
    protected DomainDefinition createDomainDefinition(Integer productId, boolean onlyDefinition) {
        DomainDefinition dd = new DomainDefinition();
        if (productId != null) {
            dd.setExportType(ExportType.SINGLE_PRODUCT);
        } else if (onlyDefinition) {
            dd.setExportType(ExportType.DEFINITION_ONLY);
        } else {
            dd.setExportType(ExportType.ALL);
        }
        return dd;
    }


    @Override
    protected String getRootElementName() {
        return "domainDefinition";
    }

    @Override
    protected Class getRootElementClass() {
        return DomainDefinition.class;
    }

    @Override
    public void setCancel() {
        this.canceled = true;
    }

}
