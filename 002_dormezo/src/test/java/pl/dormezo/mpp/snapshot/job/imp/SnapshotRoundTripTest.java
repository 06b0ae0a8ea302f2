/*
 * Checks that each snapshot exporter's output, once packed into a zip, is read back unchanged by
 * the matching import job. Every test exports into a fresh temporary directory and passes the
 * result through zipped(), which opens the zip as a file system and keeps it in a field. It then
 * runs the import job with fake services that record what they are handed. fake() builds those
 * services from one answer function keyed by method name, so only the calls a test cares about
 * need behaviour. @After closes the zip file system before deleting the directory that holds the
 * zip.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextImpl;
import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollections;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.ZipUtils;
import pl.dormezo.mpp.snapshot.job.exp.domain.SnapshotExportDomainServiceImpl;
import pl.dormezo.mpp.snapshot.job.exp.function.FunctionBodyWriter;
import pl.dormezo.mpp.snapshot.job.exp.parameter.ParamMatrixWriter;
import pl.dormezo.mpp.snapshot.job.exp.parameter.ParamWriterImpl;
import pl.dormezo.mpp.snapshot.job.exp.profile.SnapshotExportProfileServiceImpl;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.FunctionImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.SnapshotImportFunctionService;
import pl.dormezo.mpp.snapshot.job.imp.parfun.parameter.ParameterImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.parameter.SnapshotImportParamService;
import pl.dormezo.mpp.snapshot.job.imp.profile.ProfileImportJob;
import pl.dormezo.mpp.snapshot.job.imp.profile.SnapshotImportProfileService;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;
import pl.dormezo.mpp.snapshot.model.DomainElementRefModel;
import pl.dormezo.mpp.snapshot.model.DomainElementsModel;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;
import pl.dormezo.mpp.snapshot.model.ParameterModel;
import pl.dormezo.mpp.snapshot.model.ParameterModelFactory;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModel;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModelFactory;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * What the snapshot export writes, zipped, the snapshot import reads back the same.
 */
public class SnapshotRoundTripTest {

    /**
     * Temporary directory made fresh for every test; exports are written under it and the snapshot
     * zip is created in it.
     */
    private Path root;
    /**
     * Zip file system opened by zipped(); it stays null in a test that never zips, which is why
     * deleteRoot checks it.
     */
    private FileSystem zip;

    @Before
    public void createRoot() throws Exception {
        root = Files.createTempDirectory("snapshot-test");
    }

    @After
    public void deleteRoot() throws Exception {
        // Closed first, since the zip file it reads lives inside root, which is deleted next.
        if (zip != null) {
            zip.close();
        }
        FileUtils.deleteDirectory(root.toFile());
    }

    @Test
    public void parametersAreReadBackWithTheirMatricesAndAliasesAfterTheirMasters() throws Exception {
        // Parameter export tree; its name, @params, is also the directory name the import is given
        // inside the zip.
        Path params = root.resolve("@params");
        // Rows chosen to stress the matrix file: a cell holding a semicolon, one holding a line
        // break and a null cell must all come back as written.
        List<String[]> rows = Arrays.asList(new String[]{"PL", "a;b", "1.5"}, new String[]{"*", "line\nbreak", null});
        ParameterDto master = parameter("tariff.rates", false);
        ParameterDto alias = parameter("tariff.alias", true);
        // Every repository call, whatever the method, reads the same rows: they are wrapped as
        // entries and pushed to the callback passed as the fourth argument, which is how
        // ParamMatrixWriter receives them.
        ParameterEntryRepository repository = fake(ParameterEntryRepository.class, (method, args) -> {
            List<ParameterEntry> entries = new ArrayList<>();
            rows.forEach(row -> entries.add(new ParameterEntry(row)));
            ((pl.dormezo.mpp.mp.dao.IAfterReadRowsAction) args[3]).rowsRead(entries);
            return null;
        });
        ParamWriterImpl writer = new ParamWriterImpl(new ParamMatrixWriter(repository));
        // the alias is written first, so only postponing it brings it after its master
        writer.write(params.resolve("@profiles/P1/@regions/R1/2"), new ParameterDtoAdapter(alias));
        // @global puts the master outside any region, which is why its region info is read back as
        // null.
        writer.write(params.resolve("@global"), new ParameterDtoAdapter(master));

        List<ParameterModel> models = new ArrayList<>();
        List<ParFunRegionInfoModel> regions = new ArrayList<>();
        List<EntriesFetchExecutorImportConfiguration> imports = new ArrayList<>();
        List<ParameterEntry> imported = new ArrayList<>();
        // Every MpCrudService2 call adds its second argument to imported, and every
        // ParameterManager call answers with the master, so entries copied by an executor land in
        // imported.
        ImportHelper helper = new ImportHelper(
                fake(MpCrudService2.class, (method, args) -> imported.addAll((List<ParameterEntry>) args[1])),
                fake(ParameterManager.class, (method, args) -> master));
        // Records each parameter model with its region info, and each import configuration, in the
        // order the job hands them over; the DTO it returns carries only the code.
        SnapshotImportParamService service = new SnapshotImportParamService() {
            @Override
            public ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration configuration) {
                imports.add(configuration);
                return new ParameterImportResult(GeneralImportStatus.OK, new ParameterIdentifier(configuration.getParameter().getCode()));
            }

            @Override
            public ParameterDto convertParameterModelToDto(ParameterModel model, ParFunRegionInfoModel regionInfo) {
                models.add(model);
                regions.add(regionInfo);
                ParameterDto dto = new ParameterDto();
                dto.setCode(model.getCode());
                return dto;
            }

            @Override
            public ImportHelper getImportHelper() {
                return helper;
            }
        };

        // The job reads the @params directory inside the zip and is given an empty security
        // context.
        ImportJobResult<?> result = new ParameterImportJob(service, zipped(params), new SecurityContextImpl()).call();

        assertEquals(GeneralImportStatus.OK, result.getJobStatus());
        // Equality with freshly made models shows every exported field survived, and the list
        // order shows the master is imported before its alias.
        assertEquals(Arrays.asList(ParameterModelFactory.create(master), ParameterModelFactory.create(alias)), models);
        assertEquals(Arrays.asList(null, new ParFunRegionInfoModel("P1", "R1", "2")), regions);
        // Entries are only copied when an executor runs; the master's executor copies both rows
        // into imported through the fake MpCrudService2.
        imports.get(0).getEntriesExecutor().importEntries(1);
        assertEquals(rows.size(), imported.size());
        // Each row's levels, including the null cell and the escaped characters, must match the
        // original array element by element.
        for (int i = 0; i < rows.size(); i++) {
            assertArrayEquals(rows.get(i), imported.get(i).getLevels());
        }
        // an alias has no matrix of its own
        imports.get(1).getEntriesExecutor().importEntries(2);
        // The alias executor still reports OK, and the unchanged count below shows it copied no
        // rows.
        assertEquals(GeneralImportStatus.OK, imports.get(1).getEntriesExecutor().getResult().getStatus());
        assertEquals(rows.size(), imported.size());
    }

    @Test
    public void functionsAreReadBackWithBodyArgumentsAndCategories() throws Exception {
        // Function export tree; the test picks the body file's place itself, under @global, so the
        // function is read back as a global one.
        Path functions = root.resolve("@functions");
        FunctionModel function = new FunctionModel();
        function.setCode("calc.premium");
        // The category a/b holds a slash, which must come back as one category and not as a path.
        function.setCategories(Arrays.asList("motor", "a/b"));
        // The Java literal yields a body with two backslashes and a line break, so escaping in the
        // written file is exercised; the arguments cover a plain DECIMAL one and a SPECIFIED_CLASS
        // one carrying a class name.
        function.setImplementation(FunctionFactory.createFunction(FunctionType.RHINO, "calc.premium",
                "var path = '/a\\\\b';\nreturn ctx;\n").withArgs(Arrays.asList(
                new FunctionFormalArgumentDto(FunctionArgumentDataType.DECIMAL, "rate"),
                specified("policy", "java.util.Map"))));
        Path file = functions.resolve("@global/calc/premium.js");
        // FunctionBodyWriter is given a file path, so its parent directories are made here first.
        Files.createDirectories(file.getParent());
        new FunctionBodyWriter().write(function.getCode(), file, function);

        List<FunctionModel> read = new ArrayList<>();
        // Global functions are recorded; a call for a regional one fails the test, since nothing
        // was written under a region.
        SnapshotImportFunctionService service = new SnapshotImportFunctionService() {
            @Override
            public FunctionImportResult importGlobalFunction(FunctionModel model) {
                read.add(model);
                return new FunctionImportResult(GeneralImportStatus.OK, ImportResult.ImportAction.IMPORT, new FunctionIdentifier(model.getCode()));
            }

            @Override
            public FunctionImportResult importRegionParamDefinition(ParFunRegionInfoModel regionInfo, FunctionModel model) {
                throw new AssertionError("not a regional function");
            }
        };

        ImportJobResult<?> result = new FunctionImportJob(service, zipped(functions), new SecurityContextImpl()).call();

        assertEquals(GeneralImportStatus.OK, result.getJobStatus());
        FunctionModel back = read.get(0);
        assertEquals(function.getCode(), back.getCode());
        assertEquals(function.getCategories(), back.getCategories());
        assertEquals(function.getImplementation().body(), back.getImplementation().body());
        assertEquals(function.getImplementation().getType(), back.getImplementation().getType());
        // Arguments are compared in order as name, type and class name strings.
        assertEquals(signatures(function), signatures(back));
    }

    @Test
    public void domainIsReadBackWithAttributesChildrenReferencesAndRegionalElements() throws Exception {
        // Three domain types: Root is the root type and holds Product, Product holds a multiple
        // covers collection and a single main collection, both of Cover, and Cover holds none.
        DomainTypes types = new DomainTypes();
        types.getDomainType().add(type("Root", true, collection("products", "Product", true)));
        types.getDomainType().add(type("Product", false, collection("covers", "Cover", true), collection("main", "Cover", false)));
        types.getDomainType().add(type("Cover", false));
        // P1 gets a PARAMETER attribute, a LITERAL local attribute whose value holds a backslash
        // and quotes, and a reference to its own child C1 through the main collection.
        DomainElementModel product = new DomainElementModel("P1", "Product one", 1, "products", "Product", null)
                .addAttribute(new DomainAttributeModel("rate", "Rate", "PARAMETER", "tariff.rates"))
                .addLocalAttribute(new DomainAttributeModel("note", "Note", "LITERAL", "a \\ \"quoted\" note"))
                .addReference(new DomainElementRefModel("main", "Cover", "C1", "/products[Product]/P1/covers[Cover]/C1"));
        product.addChildren(Collections.singletonList(new DomainElementModel("C1", "Cover one", 2, "covers", "Cover", null)));
        // P2 carries a region code and a version code, to check that regional elements keep them.
        DomainElementModel regional = new DomainElementModel("P2", "Regional product", 1, "products", "Product", null)
                .addRegionCode("R1").addVersionCode("3");
        DomainElementsModel configuration = new DomainElementsModel("P1").addElement(product).addElement(regional);
        DomainProfileDto profile = new DomainProfileDto("P1", "profile", 1L);
        // Each dependency answers every call the same way: with the types, with the one elements
        // configuration, and with a list holding the single profile.
        SnapshotExportDomainServiceImpl export = new SnapshotExportDomainServiceImpl(
                fake(DomainExpImpService.class, (method, args) -> types),
                elementConfiguration -> profileCode -> configuration,
                fake(DomainProfileService.class, (method, args) -> Collections.singletonList(profile)));
        // process returns the directory it exported into, which zipped() then packs.
        Path domains = export.process(root, new ElementConfiguration());

        List<DomainDefinition> read = new ArrayList<>();
        // The importer records each definition and answers OK with no message.
        ImportJobResult<?> result = new DomainImportJob((profileName, definition) -> {
            read.add(definition);
            return new DomainImportResult(GeneralImportStatus.OK, (String) null);
        }, zipped(domains), new SecurityContextImpl()).call();

        assertEquals(GeneralImportStatus.OK, result.getJobStatus());
        DomainDefinition definition = read.get(0);
        assertEquals(Arrays.asList("Root", "Product", "Cover"), codes(definition.getDomainTypes().getDomainType(), DomainType::getCode));
        // Sorted by code because the element order in the definition is not checked; P1 then comes
        // before P2.
        List<DomainElement> elements = new ArrayList<>(definition.getDomainElements().getDomainElement());
        elements.sort(Comparator.comparing(DomainElement::getCode));
        DomainElement p1 = elements.get(0);
        assertEquals("Product one", p1.getName());
        assertEquals("tariff.rates", p1.getDomainAttributes().getDomainAttribute().get(0).getRefName());
        assertEquals(AttributeValueType.PARAMETER, p1.getDomainAttributes().getDomainAttribute().get(0).getRefType());
        // The local attribute is read back among the extra attributes, with its backslash and
        // quotes intact.
        assertEquals("a \\ \"quoted\" note", p1.getDomainExtraAttrs().getDomainExtraAttr().get(0).getAttrValue());
        assertEquals("Cover one", p1.getChildren().getChildElement().get(0).getName());
        Reference reference = p1.getReferences().getReference().get(0);
        assertEquals(Arrays.asList("main", "Cover", "/products[Product]/P1/covers[Cover]/C1"),
                Arrays.asList(reference.getCollectionCode(), reference.getCollectionTypeCode(), reference.getPath()));
        DomainElement p2 = elements.get(1);
        assertEquals(Arrays.asList("Regional product", "R1", "3", "products", "Product"),
                Arrays.asList(p2.getName(), p2.getRegionCode(), p2.getVersionNumber(), p2.getCollectionCode(), p2.getCollectionTypeCode()));
    }

    @Test
    public void profilesAreReadBackWithVersionsAndSchedule() throws Exception {
        // Region R1 with two versions, both of which must be imported again.
        RegionModel region = new RegionModel(5, "R1");
        region.addRegionVersion(new RegionVersionModel("1"));
        region.addRegionVersion(new RegionVersionModel("2"));
        ProfileModel profile = new ProfileModel("P1");
        RegionVersionScheduleDto first = schedule("1", "start", "2020-01-01 00:00:00", "2020-06-30 12:30:00");
        // The second row has a semicolon and quotes in its description and no end date, covering
        // escaping and an open-ended schedule.
        RegionVersionScheduleDto second = schedule("2", "next; with \"quotes\"", "2020-07-01 00:00:00", null);
        SnapshotExportProfileServiceImpl export = new SnapshotExportProfileServiceImpl(
                (withContext, configuration) -> {
                    profile.addRegion(region);
                    return Collections.singleton(profile);
                },
                fake(RegionService.class, (method, args) -> Arrays.asList(first, second)));
        Path profiles = export.process(root, new ElementConfiguration());

        List<String> versions = new ArrayList<>();
        List<RegionScheduleModel> schedules = new ArrayList<>();
        // One fake dispatches on method name: profile, region and version imports succeed,
        // versions and schedule rows are recorded, context imports answer SKIP and any other call
        // returns null.
        SnapshotImportProfileService service = fake(SnapshotImportProfileService.class, (method, args) -> {
            switch (method) {
                case "importProfile":
                    return new ProfileImportResult(GeneralImportStatus.OK, (String) args[0]);
                case "importRegion":
                    return new RegionImportResult(GeneralImportStatus.OK, (RegionIdentifier) args[0]);
                case "importRegionVersion":
                    versions.add(args[0].toString());
                    return new RegionVersionImportResult(GeneralImportStatus.OK, (RegionVersionIdentifier) args[0]);
                case "importSchedule":
                    schedules.addAll((List<RegionScheduleModel>) args[1]);
                    return Collections.singletonList(new VersionScheduleImportResult(GeneralImportStatus.OK, (RegionIdentifier) args[0], null));
                case "importContext":
                    return new ContextImportResult(GeneralImportStatus.SKIP, (String) args[1]);
                default:
                    return null;
            }
        });

        ImportJobResult<?> result = new ProfileImportJob(service, zipped(profiles), new SecurityContextImpl()).call();

        assertEquals(GeneralImportStatus.OK, result.getJobStatus());
        // Sorted because the order versions are imported in is not checked; each identifier prints
        // as profile/region/version, as the expected list shows.
        Collections.sort(versions);
        assertEquals(Arrays.asList("P1/R1/1", "P1/R1/2"), versions);
        // the schedule rows come back in reverse file order
        assertEquals(Arrays.asList(RegionScheduleModelFactory.create(second), RegionScheduleModelFactory.create(first)), schedules);
    }

    /**
     * The exported directory put into a snapshot zip, as the import reads it.
     */
    private Path zipped(Path exported) throws Exception {
        // Each test calls this once; the zip always has the same name in root, and the opened file
        // system is kept in the field for deleteRoot to close.
        Path zipPath = root.resolve("snapshot.zip");
        ZipUtils.createOrUpdate(zipPath, exported);
        zip = ZipUtils.getZipFileSystem(zipPath);
        // The path inside the zip is named after the exported directory's last element, for
        // example @params in the parameter test.
        return zip.getPath(exported.getFileName().toString());
    }

    /**
     * Builds a SPECIFIED_CLASS argument, whose class name is set apart from the constructor.
     */
    private static FunctionFormalArgumentDto specified(String name, String className) {
        FunctionFormalArgumentDto argument = new FunctionFormalArgumentDto(FunctionArgumentDataType.SPECIFIED_CLASS, name);
        argument.setSpecifiedClassCanonicalName(className);
        return argument;
    }

    /**
     * Flattens each argument to name:type:class; an argument without a class name still compares,
     * with the text null in its place.
     */
    private static List<String> signatures(FunctionModel function) {
        List<String> result = new ArrayList<>();
        function.getImplementation().args().forEach(a -> result.add(a.getName() + ":" + a.getDataType() + ":" + a.getSpecifiedClassCanonicalName()));
        return result;
    }

    /**
     * Builds a schedule row from text dates parsed in the default time zone; editableTo is set to
     * the same moment as validFrom, and a null end stays null.
     */
    private static RegionVersionScheduleDto schedule(String number, String description, String from, String to) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RegionVersionScheduleDto dto = new RegionVersionScheduleDto();
        dto.setNumber(number);
        dto.setDescription(description);
        dto.setValidFrom(format.parse(from));
        dto.setValidTo(to == null ? null : format.parse(to));
        dto.setEditableTo(format.parse(from));
        return dto;
    }

    /**
     * Every type belongs to profile P1 and is named after its code; the collections holder is
     * created only when collections are given, so Cover has none.
     */
    private static DomainType type(String code, boolean root, DomainTypeCollection... collections) {
        DomainType type = new DomainType();
        type.setProfile("P1");
        type.setCode(code);
        type.setName(code + " type");
        type.setRootType(root);
        if (collections.length > 0) {
            type.setTypeCollections(new DomainTypeCollections());
            type.getTypeCollections().getTypeCollection().addAll(Arrays.asList(collections));
        }
        return type;
    }

    /**
     * Every collection is visible, has order 1 and is named after its code; only code, element
     * type and multiple vary between them.
     */
    private static DomainTypeCollection collection(String code, String typeCode, boolean multiple) {
        DomainTypeCollection collection = new DomainTypeCollection();
        collection.setCode(code);
        collection.setName(code);
        collection.setMultiple(multiple);
        collection.setVisible(true);
        collection.setOrder(BigInteger.ONE);
        collection.setCollectionTypeCode(typeCode);
        return collection;
    }

    /**
     * Maps each item to its code, keeping list order so the type order can be asserted.
     */
    private static <T> List<String> codes(List<T> items, java.util.function.Function<T, String> code) {
        List<String> result = new ArrayList<>();
        items.forEach(item -> result.add(code.apply(item)));
        return result;
    }

    /**
     * Master and alias share the same levels, two input levels and one output level, matching the
     * three cells of each test row; an alias is marked as slave of tariff.rates, the master's
     * code.
     */
    private static ParameterDto parameter(String code, boolean alias) {
        ParameterDto dto = new ParameterDto();
        dto.setCode(code);
        dto.setDescription("rates of " + code);
        dto.setSort("1,2");
        dto.setCacheable(true);
        if (alias) {
            dto.setSlave(true);
            dto.setMasterName("tariff.rates");
        }
        InputLevelDto country = new InputLevelDto();
        country.setCode("country");
        country.setType("string");
        country.setSource("policy.country");
        country.setMatcher("in");
        dto.addInputLevel(country);
        InputLevelDto tag = new InputLevelDto();
        tag.setCode("tag");
        tag.setType("string");
        tag.setSource("policy.tag");
        dto.addInputLevel(tag);
        OutputLevelDto rate = new OutputLevelDto();
        rate.setCode("rate");
        rate.setType("string");
        dto.addOutputLevel(rate);
        return dto;
    }

    /**
     * Proxies an interface with one answer function that gets the method name and arguments;
     * methods declared by Object are invoked on the answer function itself, so equals, hashCode
     * and toString never reach answer.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args) : answer.apply(method.getName(), args));
    }
}
