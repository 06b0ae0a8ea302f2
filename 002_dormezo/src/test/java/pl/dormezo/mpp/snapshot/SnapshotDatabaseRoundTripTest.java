/*
 * Builds a seed snapshot zip on disk and imports it into a fresh in-memory HSQLDB through a full
 * Spring context, then exports everything. It repeats this with the export as input into a second
 * database. The database is chosen through the mpp.database.url system property before each
 * context starts, and the property and temp directory are cleared after each test. Selected seed
 * files must come out unchanged in the first export, and the first and second exports must match
 * file for file. A second test imports the seed and then a zip with another function and a
 * config.json that asks for functions not in the snapshot to be removed, and expects the seed's
 * function to still be exported.
 */
package pl.dormezo.mpp.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollections;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;
import pl.dormezo.mpp.imports.xml.domain.ExportType;
import pl.dormezo.mpp.imports.xml.domain.ObjectFactory;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.watcher.FunctionWatcher;
import pl.dormezo.mpp.mp.watcher.ParamWatcher;
import pl.dormezo.mpp.mp.watcher.VersionWatcher;
import pl.dormezo.mpp.mp.service.security.SimpleAuthentication;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.DomainElementWrapper;
import pl.dormezo.mpp.snapshot.job.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.job.exp.function.FunctionBodyWriter;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.ParameterInputLevelModel;
import pl.dormezo.mpp.snapshot.model.ParameterModel;
import pl.dormezo.mpp.snapshot.model.ParameterOutputLevelModel;

/**
 * A snapshot imported into an empty embedded database and exported again comes out with the same
 * profiles, parameters, functions and domain; imported into a second empty database and exported,
 * it comes out the same again.
 */
public class SnapshotDatabaseRoundTripTest {

    /**
     * The top-level directories of a snapshot. The same list is used both to zip the seed and to
     * read exports back, so only these trees are ever compared.
     */
    private static final String[] SNAPSHOT_ELEMENTS = {"@profiles", "@params", "@functions", "@domains"};

    /**
     * Per-test temp directory holding the seed tree, the zips built from it and the other
     * snapshot.
     */
    private Path dir;

    @Before
    public void createDir() throws Exception {
        dir = Files.createTempDirectory("snapshot-db-test");
    }

    @After
    public void deleteDir() throws Exception {
        // Cleared so that no later context started in this JVM picks up this test's database URL.
        System.clearProperty("mpp.database.url");
        FileUtils.deleteDirectory(dir.toFile());
    }

    @Test
    public void snapshotImportedIntoAnEmptyDatabaseIsExportedTheSame() throws Exception {
        Path seed = seedSnapshot();

        // Each call names its own in-memory database, so the second import starts from an empty
        // database and not from the one the first import filled.
        Path first = importAndExport("first", seed);
        Path second = importAndExport("second", first);

        Map<String, String> seeded = contents(seed);
        Map<String, String> exported = contents(first);
        // The seed is compared only on these five paths, and the assertion message is the path, so
        // a failure names the file. The two exports are compared whole.
        for (String file : Arrays.asList("@params/@global/tariff/rates.def", "@params/@global/tariff/rates.mat",
                "@functions/@global/calc/premium.js", "@domains/P1/@conf/products/PRD1/info.txt",
                "@profiles/P1/@regions/R1/@versions/1.ver")) {
            assertEquals(file, seeded.get(file), exported.get(file));
        }
        // Both maps are TreeMaps keyed by path, so equality means the same set of files with the
        // same text.
        assertEquals(exported, contents(second));
    }

    @Test
    public void configFileIsNotAppliedWhenTheImportDoesNotConsiderIt() throws Exception {
        Path seed = seedSnapshot();
        // another function only, with a config file that removes the functions not in the snapshot
        Path other = Files.createDirectories(dir.resolve("other"));
        writeFunction(other, "calc", "other");
        // config.json sits at the zip root, outside @functions. It is added by a second
        // createOrUpdate call, so the zip holds both the function tree and the config.
        Files.write(other.resolve("config.json"), "{\"functions\":{\"removeNotInSnapshot\":true}}".getBytes(StandardCharsets.UTF_8));
        Path otherFunction = dir.resolve("other.zip");
        ZipUtils.createOrUpdate(otherFunction, other.resolve("@functions"));
        ZipUtils.createOrUpdate(otherFunction, other.resolve("config.json"));

        // A database of its own, so this test does not see anything the round-trip test imported.
        System.setProperty("mpp.database.url", "jdbc:hsqldb:mem:config;sql.syntax_ora=true");
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath:mpp-context.xml")) {
            SnapshotFacade snapshots = context.getBean(SnapshotFacade.class);
            // The seed is imported first and the other snapshot second. If the second import
            // applied its config, calc.premium would be removed because it is not in that
            // snapshot.
            for (Path snapshot : Arrays.asList(seed, otherFunction)) {
                ImportConfiguration importConfiguration = new ImportConfiguration(snapshot);
                importConfiguration.setAutocommitEnabled(true);
                // Each import is awaited for at most one minute; a longer run makes get throw a
                // TimeoutException. The import status is not checked here.
                snapshots.importSnapshot(importConfiguration, administrator()).get(1, TimeUnit.MINUTES);
            }
            // Only the function cache is refreshed, because only functions are exported below.
            context.getBean(FunctionWatcher.class).watch();

            SnapshotConfiguration exportConfiguration = new SnapshotConfiguration();
            exportConfiguration.addConfiguration(SnapshotElement.FUNCTION, new ElementConfiguration());
            SnapshotExportResult exported = snapshots.exportSnapshot(exportConfiguration, administrator()).get(1, TimeUnit.MINUTES);
            // The seed's function is still exported, so the other snapshot's config.json was not
            // applied.
            assertTrue(contents(exported.getSnapshotZipPath()).containsKey("@functions/@global/calc/premium.js"));
        }
    }

    /**
     * Starts a context on an in-memory database with the given name, imports the snapshot with
     * autocommit, refreshes the caches and exports all four elements. It returns the export zip's
     * path; the context is closed by try-with-resources before the caller reads the zip.
     */
    private Path importAndExport(String database, Path snapshot) throws Exception {
        // The property is set before the context is created, so that it is already in place when
        // the context starts.
        System.setProperty("mpp.database.url", "jdbc:hsqldb:mem:" + database + ";sql.syntax_ora=true");
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath:mpp-context.xml")) {
            SnapshotFacade snapshots = context.getBean(SnapshotFacade.class);
            SecurityContext security = administrator();
            ImportConfiguration importConfiguration = new ImportConfiguration(snapshot);
            importConfiguration.setAutocommitEnabled(true);
            // get blocks until the asynchronous import ends, or throws after one minute.
            SnapshotImportResult imported = snapshots.importSnapshot(importConfiguration, security).get(1, TimeUnit.MINUTES);
            // autocommit publishes what the import put into the work session
            assertEquals(String.valueOf(imported), GeneralImportStatus.PUBLISHED, imported.getImportStatus());

            // the caches an export reads catch up with what was published, as the watchers do on their schedule
            context.getBean(VersionWatcher.class).watch();
            context.getBean(ParamWatcher.class).watch();
            context.getBean(FunctionWatcher.class).watch();

            SnapshotConfiguration exportConfiguration = new SnapshotConfiguration();
            // The same four elements as SNAPSHOT_ELEMENTS, so the export holds every tree that
            // contents compares.
            for (SnapshotElement element : Arrays.asList(SnapshotElement.PROFILE, SnapshotElement.PARAM,
                    SnapshotElement.FUNCTION, SnapshotElement.DOMAIN)) {
                exportConfiguration.addConfiguration(element, new ElementConfiguration());
            }
            SnapshotExportResult exported = snapshots.exportSnapshot(exportConfiguration, security).get(1, TimeUnit.MINUTES);
            // On failure the export's message becomes the assertion text.
            assertTrue(exported.getMessage(), exported.isExportSuccessful());
            return exported.getSnapshotZipPath();
        }
    }

    /**
     * A security context for the user admin holding every SystemRights value by name, with a
     * DOMAIN_PROFILE preference of P1, the profile that owns the seed's domain. It is passed to
     * each facade call and not set on the thread.
     */
    private static SecurityContext administrator() {
        SystemUser user = new SystemUser();
        user.setLogin("admin");
        UserCacheEntry entry = new UserCacheEntry();
        for (SystemRights right : SystemRights.values()) {
            entry.addRight(right.name());
        }
        entry.addPreference("DOMAIN_PROFILE", "P1");
        SecurityContext context = new SecurityContextImpl();
        context.setAuthentication(new SimpleAuthentication(new MppUserDetails(user, entry)));
        return context;
    }

    /**
     * Every file of the zip's snapshot elements, by path, except what an export stamps with the time.
     */
    private static Map<String, String> contents(Path zip) throws Exception {
        // A TreeMap keeps the files sorted by path, so a failed comparison prints in a stable
        // order.
        Map<String, String> result = new TreeMap<>();
        try (FileSystem snapshot = ZipUtils.getZipFileSystem(zip)) {
            for (String element : SNAPSHOT_ELEMENTS) {
                Path root = snapshot.getPath(element);
                // An element missing from the zip adds nothing, instead of making the walk fail.
                if (Files.exists(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        // The stream is turned into an Iterable so that a plain loop can read each
                        // file. A lambda in forEach could not throw the IOException from
                        // readAllBytes.
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            // Keys are paths inside the zip such as
                            // "@params/@global/tariff/rates.def", matching the paths the
                            // round-trip test asserts on.
                            result.put(file.toString(), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Profile P1 with region R1 and its version 1, a global parameter with a matrix, a global
     * function and a domain of one product; profile P2 without anything.
     */
    private Path seedSnapshot() throws Exception {
        // The seed tree is built under dir/seed and zipped element by element at the end.
        Path root = Files.createDirectories(dir.resolve("seed"));
        Path region = root.resolve("@profiles/P1/@regions/R1");
        Files.createDirectories(region.resolve("@versions"));
        Files.createFile(root.resolve("@profiles/P1/context.def"));
        // a profile without a domain: its export holds empty domain directories only
        Files.createFile(Files.createDirectories(root.resolve("@profiles/P2")).resolve("context.def"));
        Files.createFile(region.resolve("R1.info"));
        Files.createFile(region.resolve("@versions/1.ver"));
        // Schedule of region R1: a comment line, the header, and one row for version 1 that
        // matches 1.ver, with an empty validTo.
        Files.write(region.resolve("schedule_R1.csv"), ("#schedule for R1\nnumber;description;validFrom;validTo;editableTo\n"
                + "1;first version;2020-01-01 00:00:00;;2020-01-01 00:00:00\n").getBytes(StandardCharsets.UTF_8));

        // The definition is written by the snapshot's own TOML writer. The matrix file has a
        // comment line, the header country;rate matching the parameter's levels, and two rows.
        new SnapshotTomlFileParser().write(root.resolve("@params/@global/tariff/rates.def"), parameter());
        Files.write(root.resolve("@params/@global/tariff/rates.mat"),
                "#matrix for parameter tariff.rates\ncountry;rate\nDE;2.5\nPL;1.5\n".getBytes(StandardCharsets.UTF_8));

        writeFunction(root, "calc", "premium");

        // The domain definition is stored under @def and named after profile P1.
        Path definition = Files.createDirectories(root.resolve("@domains/P1/@def")).resolve("P1.xml");
        Files.write(definition, domainDefinition().getBytes(StandardCharsets.UTF_8));
        // Element PRD1 sits under the products collection, which the Root type declares in
        // domainDefinition.
        new SnapshotTomlFileParser().write(root.resolve("@domains/P1/@conf/products/PRD1/info.txt"), new DomainElementWrapper("Product one"));

        Path zip = dir.resolve("seed.zip");
        // Each element directory is added to the same zip in turn; the zip is created by the first
        // call and extended by the later ones.
        for (String element : SNAPSHOT_ELEMENTS) {
            ZipUtils.createOrUpdate(zip, root.resolve(element));
        }
        return zip;
    }

    private static void writeFunction(Path root, String group, String name) throws Exception {
        FunctionModel function = new FunctionModel();
        function.setCode(group + "." + name);
        // An empty category list, so the function is untagged.
        function.setCategories(Arrays.asList());
        function.setImplementation(FunctionFactory.createFunction(FunctionType.RHINO, function.getCode(), "return rate * 2;")
                .withArgs(Arrays.asList(FunctionFormalArgumentDto.newDefaultContext(),
                        new FunctionFormalArgumentDto(FunctionArgumentDataType.DECIMAL, "rate"))));
        Path functionFile = Files.createDirectories(root.resolve("@functions/@global/" + group)).resolve(name + ".js");
        new FunctionBodyWriter().write(function.getCode(), functionFile, function);
    }

    /**
     * Parameter tariff.rates with one string input level, country, read from policy.country, and
     * one number output level, rate. These match the columns of the matrix file.
     */
    private static ParameterModel parameter() {
        ParameterModel model = new ParameterModel();
        model.setCode("tariff.rates");
        model.setDescription("rates by country");
        model.setCacheable(true);
        ParameterInputLevelModel country = new ParameterInputLevelModel();
        country.setCode("country");
        country.setType("string");
        country.setProperty("policy.country");
        country.setSource("policy.country");
        model.getInputLevel().add(country);
        ParameterOutputLevelModel rate = new ParameterOutputLevelModel();
        rate.setCode("rate");
        rate.setType("number");
        model.getOutputLevel().add(rate);
        return model;
    }

    /**
     * Two types of profile P1: Root, a root type with a products collection of Product, and
     * Product itself. The definition is exported as definition only and marshalled wrapped in the
     * JAXBElement made by the ObjectFactory, which gives it its element name.
     */
    private static String domainDefinition() throws Exception {
        DomainTypes types = new DomainTypes();
        types.getDomainType().add(type("Root", true, "products", "Product"));
        types.getDomainType().add(type("Product", false, null, null));
        DomainDefinition definition = new DomainDefinition();
        definition.setExportType(ExportType.DEFINITION_ONLY);
        definition.setDomainTypes(types);
        Marshaller marshaller = JAXBContext.newInstance(DomainDefinition.class).createMarshaller();
        StringWriter xml = new StringWriter();
        marshaller.marshal(new ObjectFactory().createDomainDefinition(definition), xml);
        return xml.toString();
    }

    /**
     * Every type belongs to profile P1 and has its code as its name. A collection is added only
     * when collectionCode is not null; it is multiple, visible and first in order.
     */
    private static DomainType type(String code, boolean root, String collectionCode, String collectionType) {
        DomainType type = new DomainType();
        type.setProfile("P1");
        type.setCode(code);
        type.setName(code);
        type.setRootType(root);
        if (collectionCode != null) {
            DomainTypeCollection collection = new DomainTypeCollection();
            collection.setCode(collectionCode);
            collection.setName(collectionCode);
            collection.setMultiple(true);
            collection.setVisible(true);
            collection.setOrder(BigInteger.ONE);
            collection.setCollectionTypeCode(collectionType);
            type.setTypeCollections(new DomainTypeCollections());
            type.getTypeCollections().getTypeCollection().add(collection);
        }
        return type;
    }
}
