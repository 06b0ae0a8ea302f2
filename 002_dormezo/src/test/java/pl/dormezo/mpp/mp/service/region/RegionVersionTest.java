/*
 * Drives regions and region versions through the same services the region screens use, with the
 * administrator signed in to the profile REGT before every test. Helpers build the state step by
 * step: newRegion saves a region and returns its only version, cloneOf copies a version under the
 * next number, and published and attach create parameters and bind them to a version. Each of
 * these helpers publishes the work session, so the next step reads published data. A user's view
 * is switched with selectVersion followed by reloadUserViewCache, and switched back with
 * resetToSystemVersionForCurrentUser. saveSchedule followed by updateSystemVersions changes which
 * version the system uses.
 */
package pl.dormezo.mpp.mp.service.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.tordetra.engine.core.ParameterValueNotFoundException;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.dao.region.UserRegionVersionDAO;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.UserRegionVersion;
import pl.dormezo.mpp.exports.processor.ExcelRegionToFileProcessor;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.region.MassRegionImporter;
import pl.dormezo.mpp.imports.region.RegionExcelReader;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.security.UserDetailRepository;
import pl.dormezo.mpp.mp.service.util.NullProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;

/**
 * Regions and their versions, as the region screens drive them: the administrator works in a
 * profile of the test's own; what lands in the work session is published as the session screen
 * does.
 */
public class RegionVersionTest extends BackendTest {

    /**
     * The profile every test works in. It is created on the first sign-in and reused on later
     * runs, and the export and the domain lookups are filtered by it.
     */
    private static final String PROFILE = "REGT";

    @Autowired
    private RegionService regions;
    @Autowired
    private MppFacade facade;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private PerspectiveProvider perspective;
    @Autowired
    private DomainProfileService profiles;
    @Autowired
    private UserDetailRepository users;
    @Autowired
    private UserUtils userUtils;
    @Autowired
    private AccessByProfileService access;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private ParamService engine;
    @Autowired
    private DomainElementService elements;
    @Autowired
    private FunctionManager functions;
    @Autowired
    private DomainCacheService domainCache;
    @Autowired
    private PlatformTransactionManager transactions;
    @Autowired
    private UserRegionVersionDAO userRegionVersions;
    /**
     * Used to reach entities directly: the stored version choices and the domain types of the
     * profile.
     */
    @PersistenceContext
    private EntityManager em;

    /** Signs the administrator in, as the login screen does, working in the test's profile. */
    @Before
    public void signInToProfile() {
        signInToProfile(PROFILE);
    }

    /**
     * Puts the administrator into the security context with its own authorities and no
     * credentials. It creates the profile only when it is missing, and only then makes it the
     * preferred profile, since that update works on the user just signed in.
     */
    private void signInToProfile(String code) {
        UserDetails admin = users.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
        if (!profiles.exists(code)) {
            DomainProfileDto profile = new DomainProfileDto();
            profile.setCode(code);
            profiles.save(profile, null);
        }
        userUtils.updateCurrentUserPreferredProfile(code);
    }

    @Test
    public void clonedVersionKeepsItsParametersAndTheScheduleMakesItTheSystemVersion() {
        // A new region starts with exactly one version, numbered 1 and active.
        RegionVersionDto first = newRegion("RT1");
        assertEquals("1", first.getNumber());
        assertTrue(first.isActive());
        attach(published("rt1.rate"), first);
        assertEquals(1, regions.countParametersInVersion("RT1", "1"));

        // The clone takes number 2, stays inactive until scheduled, and already carries the
        // parameter attached to version 1.
        RegionVersionDto second = cloneOf(first);
        assertEquals("2", second.getNumber());
        assertFalse(second.isActive());
        assertEquals(1, regions.countParametersInVersion("RT1", "2"));

        RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
        schedule.setRegionVersionId(second.getId());
        // The start is one minute in the past, so the next updateSystemVersions run applies the
        // schedule at once.
        schedule.setValidFrom(new Date(System.currentTimeMillis() - 60_000));
        regions.saveSchedule(schedule);
        // what the RegionScheduleUpdater cron job runs
        regions.updateSystemVersions();

        assertTrue(regions.findVersionById(second.getId()).isActive());
        assertFalse(regions.findVersionById(first.getId()).isActive());
        // Once version 2 has taken over, the region reports that it cannot be deleted.
        assertFalse(regions.isRegionDeleteEnable(first.getRegionId()));
    }

    @Test
    public void parameterIsEvaluatedUnderTheVersionTheScheduleMakesSystemVersion() {
        RegionVersionDto first = newRegion("RT5");
        // Published with one row, where key 18 gives rate 1.5; version 2 is cloned with this row.
        String code = published("rt5.rate", new String[]{"18", "1.5"});
        attach(code, first);
        RegionVersionDto second = cloneOf(first);
        // the row that only version 2 has, entered in "My regions" view of version 2
        regions.selectVersion(second);
        regions.reloadUserViewCache("admin");
        // With the view on version 2, beginEdit opens that version's copy of the parameter, so the
        // row keyed 30 lands only there.
        ParameterDto copy = parameters.beginEdit(code, false);
        crud.addRows(copy.getId(), Collections.singletonList(new String[]{"30", "9.9"}));
        publish();
        // Back on the system version, version 1, key 30 has no row and the engine throws.
        regions.resetToSystemVersionForCurrentUser();
        assertThrows(ParameterValueNotFoundException.class, () -> engine.get(code, new HyperonContext(30)));

        RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
        schedule.setRegionVersionId(second.getId());
        schedule.setValidFrom(new Date(System.currentTimeMillis() - 60_000));
        regions.saveSchedule(schedule);
        regions.updateSystemVersions();

        // After the schedule makes version 2 the system version, key 30 finds 9.9 and key 18 still
        // finds 1.5, the row the clone carried over.
        assertEquals(new BigDecimal("9.9"), engine.get(code, new HyperonContext(30)).getBigDecimal("rate"));
        assertEquals(new BigDecimal("1.5"), engine.get(code, new HyperonContext(18)).getBigDecimal("rate"));
    }

    @Test
    public void myViewShowsTheChosenVersionUntilResetToTheSystemVersion() {
        RegionVersionDto first = newRegion("RT2");
        RegionVersionDto second = cloneOf(first);

        regions.selectVersion(second);
        regions.reloadUserViewCache("admin");
        // While viewing version 2 the user is flagged as off the system version; the reset brings
        // back version 1 and clears the flag.
        assertTrue(regions.isNotSystemVersionForCurrentUser());
        assertEquals(Collections.singletonList("2"), myVersionsOf("RT2"));

        regions.resetToSystemVersionForCurrentUser();
        assertFalse(regions.isNotSystemVersionForCurrentUser());
        assertEquals(Collections.singletonList("1"), myVersionsOf("RT2"));
    }

    @Test
    public void choosingAVersionReplacesSeveralStoredChoices() {
        RegionVersionDto first = newRegion("RT8");
        RegionVersionDto second = cloneOf(first);
        RegionVersionDto third = cloneOf(second);
        // Two choices are stored for the administrator at once, written straight through the DAO,
        // so that selectVersion meets more than one existing row.
        for (RegionVersionDto chosen : Arrays.asList(second, third)) {
            UserRegionVersion choice = new UserRegionVersion();
            choice.setUserName("admin");
            // em.find gives the managed version entity that the choice must reference.
            choice.setRegionVersion(em.find(RegionVersion.class, chosen.getId()));
            userRegionVersions.save(choice);
        }

        regions.selectVersion(third);
        regions.reloadUserViewCache("admin");
        // A singleton list proves the older choices were replaced rather than kept beside the new
        // one.
        assertEquals(Collections.singletonList("3"), myVersionsOf("RT8"));
    }

    @Test
    public void parameterIsAttachedToRegionVersionAndDetachedAgain() {
        RegionVersionDto version = newRegion("RT3");
        ParameterDto attached = attach(published("rt3.rate"), version);
        // Attaching puts the version id on the published parameter.
        assertEquals(version.getId(), attached.getRegionVersionId());

        // As with every change in these tests, the detach is published before the parameter and
        // the version count are checked.
        facade.detachRegionFromParameters(Collections.singletonList(attached.getId()), new NullProcessProgressListener());
        publish();

        assertNull(perspective.getParameter("rt3.rate").getRegionVersionId());
        assertEquals(0, regions.countParametersInVersion("RT3", "1"));
    }

    @Test
    public void regionsExportedToExcelAreImportedIntoAnotherProfile() throws Exception {
        RegionVersionDto first = newRegion("RT4");
        RegionVersionDto second = cloneOf(first);
        RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
        schedule.setRegionVersionId(second.getId());
        // A start a day ahead keeps version 2 scheduled but not applied, so the export has a
        // pending schedule to carry.
        schedule.setValidFrom(new Date(System.currentTimeMillis() + 86_400_000L));
        regions.saveSchedule(schedule);

        Path dir = Files.createTempDirectory("regions");
        // The directory is passed with a trailing separator, and only the first file the report
        // writes is used.
        String file = new ExcelRegionToFileProcessor(PROFILE, regions).createReportAsFile(dir + File.separator, new FakeProgressListener()).get(0);
        // the same workbook, for the profile REGX
        Path exported = dir.resolve(file);
        try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(exported))) {
            workbook.forEach(sheet -> sheet.forEach(row -> {
                // Row 0 of each sheet is skipped as the header, and column 0 of every other row is
                // rewritten to REGX.
                if (row.getRowNum() > 0) {
                    row.createCell(0).setCellValue("REGX");
                }
            }));
            // Written as a separate file, leaving the exported workbook untouched.
            try (OutputStream out = Files.newOutputStream(dir.resolve("regx.xlsx"))) {
                workbook.write(out);
            }
        }
        // Switches to REGX before the import and creates that profile if it is missing.
        signInToProfile("REGX");
        MassRegionImporter importer = new MassRegionImporter(MassRegionImporter.Configuration.createOverrideConfiguration(
                dir.resolve("regx.xlsx").toString(), new RegionExcelReader(), null), regions, access);
        importer.processUploadedFile();

        assertTrue(importer.getImportStatus().isFinished());
        assertEquals(0, importer.getImportStatus().getErrorsCount());
        // The region found by code after the switch must not be the REGT one, which shows the
        // import made a new region.
        RegionDto imported = regions.getByCode("RT4");
        assertNotEquals(first.getRegionId(), imported.getId());
        // Both versions arrive, listed as 2 then 1, and only version 2 has a schedule, the one set
        // a day ahead.
        assertEquals(Arrays.asList("2", "1"), regions.getRegionVersion(imported.getId()).stream()
                .map(RegionVersionDto::getNumber).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("2"), regions.getRegionSchedule(imported.getId()).stream()
                .map(RegionVersionScheduleDto::getNumber).collect(Collectors.toList()));
    }

    @Test
    public void domainElementAttachedToTwoVersionsIsPublishedWithoutRebase() {
        RegionVersionDto first = newRegion("RT6");
        RegionVersionDto second = cloneOf(first);
        DomainElementDto product = new DomainElementDto();
        product.setId(-1);
        product.setProfileCode(PROFILE);
        product.setCollectionId(productCollection());
        product.setCode("RT6P");
        product.setName("RT6P");
        // The publish is what makes the element appear as the head that the cache returns.
        int id = elements.save(product).getId();
        publish();
        // the element's screen shows it from the cache
        assertEquals(id, (int) domainCache.getHead(PROFILE, "/products[RT6P]/").getId());

        // the "Set region" window of the element, both versions ticked
        regions.setVersionInDbObjects(MpElementType.DOMAIN_OBJECT, Collections.singletonList(id),
                Arrays.asList(first.getId(), second.getId()), new NullProcessProgressListener());
        // An empty list means the publish window asked for no rebase, although the element is tied
        // to two versions.
        assertEquals(Collections.emptyList(), publishAsTheSessionScreen());
        // the element's screen shows the user's tree
        HyperonDomainObjectImpl attached = domainCache.getDomainForProfile(PROFILE, "/products[RT6P]/");
        // The user's tree, on the system version, shows the element under version 1.
        assertEquals(first.getId(), attached.getRegion().getVersionId());

        // "Detach region" of the element's screen
        elements.detachRegionFromProduct(attached.getId());
        assertEquals(Collections.emptyList(), publishAsTheSessionScreen());
        // Once the detach is published, the head carries no region version.
        assertNull(domainCache.getHead(PROFILE, "/products[RT6P]/").getRegionVersionId());
    }

    /** Publishes the open session; gives the changes the publish window would ask to rebase. */
    private List<WorkSessionChangedElementDto> publishAsTheSessionScreen() {
        // Filled by the controller during the publish and returned once publishWorkSession comes
        // back.
        List<WorkSessionChangedElementDto> toRebase = new ArrayList<>();
        facade.publishWorkSession(sessions.getWorkSession(false).getId(), new ChangedElementController() {
            // Set through setHandler before the decision call, which uses it; without that, the
            // approval would meet null.
            private ProcessHandler handler;

            @Override
            public void setHandler(ProcessHandler handler) {
                this.handler = handler;
            }

            @Override
            public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changed,
                    Collection<WorkSessionChangedElementDto> rebase) {
                // Rebase candidates are recorded, and the process is approved only when there are
                // none; otherwise handleProcess is never called from here.
                toRebase.addAll(rebase);
                if (rebase.isEmpty()) {
                    handler.handleProcess(true);
                }
            }

            @Override
            public boolean needDetails() {
                return true;
            }

            @Override
            public void refresh() {
                // nothing shown
            }
        });
        return toRebase;
    }

    @Test
    public void functionSetToBothVersionsRunsTheBodyOfTheVersionTheUserWorksIn() {
        RegionVersionDto first = newRegion("RT7");
        RegionVersionDto second = cloneOf(first);
        FunctionDto function = new FunctionDto();
        function.setName("rt7.fun");
        function.setType("rhino");
        // Saved and published with the body return 1, before any region version is set.
        function.setImpl(new RhinoFunctionDto().withArg(FunctionFormalArgumentDto.newDefaultContext()).withBody("return 1;"));
        saveAndPublish(function);
        // the "Set region" window of the function, both versions ticked
        regions.setVersionInDbObjects(MpElementType.FUNCTION, Collections.singletonList(perspective.getFunction("rt7.fun").getId()),
                Arrays.asList(first.getId(), second.getId()), new NullProcessProgressListener());
        publish();

        regions.selectVersion(second);
        regions.reloadUserViewCache("admin");
        // Read with the view on version 2, the function is that version's copy, so the edited body
        // belongs to version 2 alone.
        FunctionDto ofSecond = perspective.getFunction("rt7.fun");
        assertEquals(second.getId(), ofSecond.getRegionVersionId());
        ofSecond.getImpl().setBody("return 2;");
        saveAndPublish(ofSecond);

        // The engine runs the body of the version the user is in: 2 while viewing version 2, and 1
        // after the reset.
        assertEquals(2, ((Number) engine.call("rt7.fun", new HyperonContext())).intValue());
        regions.resetToSystemVersionForCurrentUser();
        assertEquals(1, ((Number) engine.call("rt7.fun", new HyperonContext())).intValue());
    }

    /** Saves the function as its edit screen does, in the user's session, and publishes. */
    private void saveAndPublish(FunctionDto function) {
        // The session is bound only around the save and unbound in finally, so the publish runs
        // after unbinding.
        SessionManager.bind(sessions.getWorkSession(true));
        try {
            functions.createOrUpdateFunction(function);
        } finally {
            SessionManager.unbind();
        }
        publish();
    }

    /* ------------------------------------------------------------------------------------------ */

    /** Saves a new region as the details screen does; gives its first version. */
    private RegionVersionDto newRegion(String code) {
        RegionDto region = new RegionDto();
        region.setCode(code);
        region.setDescription(code);
        regions.save(region);
        // The version cache is reloaded after the save so that the lookup below sees the new
        // region's version, and a new region must have exactly one.
        regions.reloadVersionCache();
        List<RegionVersionDto> versions = regions.getRegionVersion(regions.getByCode(code).getId());
        assertEquals(1, versions.size());
        return versions.get(0);
    }

    /** Clones the version under the next free number, as the clone window does, and publishes. */
    private RegionVersionDto cloneOf(RegionVersionDto source) {
        // The template carries the source's id and region and the next free number, and that
        // number is also how the clone is found afterwards.
        RegionVersionDto template = new RegionVersionDto();
        template.setId(source.getId());
        template.setRegionId(source.getRegionId());
        template.setNumber(regions.getNumberOfNewVersion(source.getRegionId()));
        facade.cloneRegionVersion(template, new NullProcessProgressListener());
        // Both the reload and the publish come before the lookup by number.
        regions.reloadVersionCache();
        publish();
        return regions.findVersionBy(source.getRegionId(), template.getNumber());
    }

    private String published(String code, String[]... rows) {
        // Takes any number of rows, including none; with none, the parameter is created and
        // published empty.
        ParameterDto parameter = ageRateParameter(code, "integer", null);
        int id = parameters.createParameter(parameter).getId();
        crud.addRows(id, Arrays.asList(rows));
        publish();
        return code;
    }

    /** Sets the region version of the parameter as the "Set region" window does, and publishes. */
    private ParameterDto attach(String code, RegionVersionDto version) {
        // Binds one parameter to one version, then reads the parameter again after the publish so
        // the caller gets the updated version id.
        regions.setVersionInDbObjects(MpElementType.PARAMETER, Collections.singletonList(perspective.getParameter(code).getId()),
                Collections.singletonList(version.getId()), new NullProcessProgressListener());
        publish();
        return perspective.getParameter(code);
    }

    /** The collection "products" of the root type of the test's profile (made once). */
    private int productCollection() {
        // Runs in its own transaction and reuses the collection when the profile already has one,
        // so repeated calls return the same id.
        return new TransactionTemplate(transactions).execute(status -> {
            List<DomainTypeCollection> found = em.createQuery("select c from DomainTypeCollection c where c.code = 'products' and c.type.profile.code = :p",
                    DomainTypeCollection.class).setParameter("p", PROFILE).getResultList();
            if (!found.isEmpty()) {
                return found.get(0).getId();
            }
            // getSingleResult needs the profile to exist; the sign-in before every test creates
            // it.
            DomainProfile profile = em.createQuery("select p from DomainProfile p where p.code = :p", DomainProfile.class)
                    .setParameter("p", PROFILE).getSingleResult();
            DomainType root = new DomainType();
            root.setProfile(profile);
            root.setCode("root");
            root.setRootType(true);
            DomainType type = new DomainType();
            type.setProfile(profile);
            type.setCode("product");
            // Both types are persisted before the collection that refers to them; the collection
            // links the root type to product types and allows many.
            em.persist(root);
            em.persist(type);
            DomainTypeCollection products = new DomainTypeCollection();
            products.setType(root);
            products.setCollectionType(type);
            products.setCode("products");
            products.setMultiple(true);
            products.setVisible(true);
            em.persist(products);
            return products.getId();
        });
    }

    private void publish() {
        // A null controller, unlike publishAsTheSessionScreen, which supplies one that decides on
        // rebases.
        facade.publishWorkSession(sessions.getWorkSession(false).getId(), null);
    }

    /** The version the "My regions" screen shows as switched to. */
    private List<String> myVersionsOf(String region) {
        // Keeps one entry per matching view row, so the tests' singleton lists also prove the
        // region is shown once.
        return regions.getAllRegionsMyView().stream()
                .filter(view -> region.equals(view.getCode()))
                .map(RegionMyViewDto::getSwitchedVersion)
                .collect(Collectors.toList());
    }
}
