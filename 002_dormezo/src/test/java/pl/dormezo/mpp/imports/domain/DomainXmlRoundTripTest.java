/*
 * Tests the domain XML export and import as a round trip against the backend. Each test builds
 * profiles, types and collections inside a TransactionTemplate, so they are committed before the
 * services use them. It then adds elements through DomainElementService while working on the
 * source profile and marshals a DomainXMLExporter into a temporary file. Finally it imports that
 * file with DomainImportFacade and checks the outcome through DomainCacheService paths of the form
 * /collection[code]/collection[code].
 */
package pl.dormezo.mpp.imports.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.add;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.collection;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.profile;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.type;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.exports.DomainXMLExporter;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.sxtd.ContextModelTest;

/**
 * The domain screen's XML export, imported into another profile, gives that profile the same
 * types, collections and elements.
 */
public class DomainXmlRoundTripTest extends BackendTest {

    @Autowired
    private DomainExpImpService domainService;
    @Autowired
    private DomainImportFacade importFacade;
    @Autowired
    private DomainElementService elements;
    @Autowired
    private DomainCacheService cache;
    @Autowired
    private PlatformTransactionManager transactions;
    @PersistenceContext
    private EntityManager em;

    /** Profile "DXA" (the root lists covers, a cover lists limits) and an empty profile "DXB"; gives the collection ids. */
    private int[] model() {
        // Runs in its own transaction, so the profiles, types and collections are committed before
        // the element service looks them up in later calls.
        return new TransactionTemplate(transactions).execute(status -> {
            DomainProfile profile = profile(em, "DXA");
            profile(em, "DXB");
            DomainType cover = type(em, profile, "cover");
            // Index 0 is the root-to-cover collection "covers" and index 1 the cover-to-limit
            // collection "limits"; the test addresses them by these positions.
            return new int[] {collection(em, type(em, profile, "root"), cover, "covers"),
                collection(em, cover, type(em, profile, "limit"), "limits")};
        });
    }

    @Test
    public void exportedDomainImportsIntoAnotherProfile() throws Exception {
        int[] collections = model();
        // Makes DXA the working profile, so the added elements and the export belong to it; the
        // import below switches to DXB first.
        ContextModelTest.workOn("DXA");
        DomainElementDto fire = add(elements, "DXA", collections[0], null, "FIRE");
        // Passing FIRE's id as the parent nests L100 under FIRE, which gives the path
        // /covers[FIRE]/limits[L100] checked at the end.
        add(elements, "DXA", collections[1], fire.getId(), "L100");
        DomainXMLExporter exporter = new DomainXMLExporter(domainService, "DXA");
        // Called before marshal, which returns the XML text that is written to the temporary file.
        exporter.createRootElement(new FakeProgressListener());
        Path xml = Files.createTempFile("domain", ".xml");
        Files.write(xml, exporter.marshal().getBytes(StandardCharsets.UTF_8));

        ContextModelTest.workOn("DXB");
        // DXB is the target profile and the configuration flag is false here; the one-product test
        // below passes true.
        DomainImportResult result = importFacade.importDomain(xml, new ImportConfiguration(false, "DXB"));
        Files.delete(xml);

        // The result's message is used as the assertion text, so a failed import reports its
        // reason.
        assertEquals(result.getMessage(), GeneralImportStatus.OK, result.getImportStatus());
        assertNotNull(cache.getDomain("/covers[FIRE]"));
        // The imported element keeps the name its source element had in DXA.
        assertEquals("L100 name", cache.getDomain("/covers[FIRE]/limits[L100]").getName());
    }

    @Test
    public void oneProductImportKeepsASiblingOfTheSameCodeInACollectionWhoseCodeStartsTheSame() throws Exception {
        // Profile DXP has a PRODUCT-typed collection "prod" and a second root collection "prodx"
        // whose code starts with "prod"; both hang directly under the root.
        int[] collections = new TransactionTemplate(transactions).execute(status -> {
            DomainProfile profile = profile(em, "DXP");
            DomainType root = type(em, profile, "root");
            DomainType product = type(em, profile, "product");
            product.setTypeNature(TypeNature.PRODUCT);
            return new int[] {collection(em, root, product, "prod"), collection(em, root, type(em, profile, "other"), "prodx")};
        });
        ContextModelTest.workOn("DXP");
        DomainElementDto product = add(elements, "DXP", collections[0], null, "P1");
        // The product's id is passed as a third argument, which gives the one-product export named
        // in the test.
        DomainXMLExporter exporter = new DomainXMLExporter(domainService, "DXP", product.getId());
        exporter.createRootElement(new FakeProgressListener());
        Path xml = Files.createTempFile("domain", ".xml");
        Files.write(xml, exporter.marshal().getBytes(StandardCharsets.UTF_8));
        // Added after the export, so the file knows nothing of this sibling: it has the same code
        // P1, but sits in prodx.
        add(elements, "DXP", collections[1], null, "P1");

        // Imports back into the same profile DXP with the flag set to true; the sibling in prodx
        // must survive even though its collection code starts with "prod".
        DomainImportResult result = importFacade.importDomain(xml, new ImportConfiguration(true, "DXP"));
        Files.delete(xml);

        assertEquals(result.getMessage(), GeneralImportStatus.OK, result.getImportStatus());
        assertNotNull(cache.getDomain("/prodx[P1]"));
    }
}
