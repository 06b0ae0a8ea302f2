package pl.dormezo.mpp.imports.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.exports.DomainXMLExporter;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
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
        return new TransactionTemplate(transactions).execute(status -> {
            DomainProfile profile = profile("DXA");
            profile("DXB");
            DomainType root = type(profile, "root");
            DomainType cover = type(profile, "cover");
            DomainType limit = type(profile, "limit");
            return new int[] {collection(root, cover, "covers"), collection(cover, limit, "limits")};
        });
    }

    private DomainProfile profile(String code) {
        DomainProfile profile = new DomainProfile();
        profile.setCode(code);
        em.persist(profile);
        return profile;
    }

    private DomainType type(DomainProfile profile, String code) {
        DomainType type = new DomainType();
        type.setProfile(profile);
        type.setCode(code);
        type.setName(code);
        type.setRootType("root".equals(code));
        em.persist(type);
        return type;
    }

    private int collection(DomainType owner, DomainType of, String code) {
        DomainTypeCollection collection = new DomainTypeCollection();
        collection.setType(owner);
        collection.setCollectionType(of);
        collection.setCode(code);
        collection.setName(code);
        collection.setMultiple(true);
        collection.setVisible(true);
        em.persist(collection);
        return collection.getId();
    }

    private DomainElementBasicDto add(int collectionId, Integer parentId, String code) {
        DomainElementDto element = new DomainElementDto();
        element.setId(-1);
        element.setProfileCode("DXA");
        element.setCollectionId(collectionId);
        element.setParentId(parentId);
        element.setCode(code);
        element.setName(code + " name");
        return elements.save(element);
    }

    @Test
    public void exportedDomainImportsIntoAnotherProfile() throws Exception {
        int[] collections = model();
        ContextModelTest.workOn("DXA");
        DomainElementBasicDto fire = add(collections[0], null, "FIRE");
        add(collections[1], fire.getId(), "L100");
        DomainXMLExporter exporter = new DomainXMLExporter(domainService, "DXA");
        exporter.createRootElement(new FakeProgressListener());
        Path xml = Files.createTempFile("domain", ".xml");
        Files.write(xml, exporter.marshal().getBytes(StandardCharsets.UTF_8));

        ContextModelTest.workOn("DXB");
        DomainImportResult result = importFacade.importDomain(xml, new ImportConfiguration(false, "DXB"));
        Files.delete(xml);

        assertEquals(result.getMessage(), GeneralImportStatus.OK, result.getImportStatus());
        assertNotNull(cache.getDomain("/covers[FIRE]"));
        assertEquals("L100 name", cache.getDomain("/covers[FIRE]/limits[L100]").getName());
    }
}
