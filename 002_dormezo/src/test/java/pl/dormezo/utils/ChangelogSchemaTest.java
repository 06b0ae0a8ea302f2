/*
 * Builds one in-memory HSQLDB for the whole class and applies the Liquibase changelog through
 * LiquibaseRunner. It then starts a Hibernate EntityManagerFactory in validate mode over it, so
 * any entity that disagrees with the created tables fails createSchema and every test. The tests
 * authenticate the seeded admin account through Spring Security, persist entities and read them
 * back with the JDBC DAOs' own SQL, and run the remaining readers' queries on empty tables.
 * DialectRegistry is set first because the DAOs take their dialect templates from it.
 */
package pl.dormezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.authentication.encoding.Md5PasswordEncoder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.test.util.ReflectionTestUtils;

import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxDao;
import pl.dormezo.hyperon.runtime.core.EngineJdbcDao;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionResolver;
import pl.dormezo.hyperon.runtime.dao.external.ExternalStorageDao;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.hyperon.sqldialect.MppHsqlDialect;
import pl.dormezo.mpp.cache.users.UserJdbcDao;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.dao.category.CategoryManagementDao;
import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.dao.region.UserVersionCustomDaoImpl;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.*;
import pl.dormezo.mpp.domain.license.db.License;
import pl.dormezo.mpp.domain.mp.*;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.domain.mp.functions.FunctionFormalArgument;
import pl.dormezo.mpp.domain.mp.functions.GroovyFunction;
import pl.dormezo.mpp.domain.mp.functions.RhinoFunction;
import pl.dormezo.mpp.domain.mp.simulation.LifeSimulationParameters;
import pl.dormezo.mpp.domain.mp.simulation.SimulationParameters;
import pl.dormezo.mpp.domain.mp.test.TestCaseBundle;
import pl.dormezo.mpp.domain.mp.test.TestCasePackage;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.objects.*;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.RegionVersionSchedule;
import pl.dormezo.mpp.domain.region.UserRegionVersion;
import pl.dormezo.mpp.mapper.*;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.LoaderJdbcDao;
import pl.dormezo.mpp.mp.dao.SessionJdbcDao;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;
import pl.dormezo.mpp.mp.dao.parameter.level.ParameterLevelRepository;
import pl.dormezo.mpp.mp.dao.parameter.level.ParameterLevelRepositoryImpl;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxType;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxTypesDefinition;
import pl.dormezo.mpp.mp.sandbox.definition.SuggestedValueConfiguration;
import pl.dormezo.mpp.mp.service.actions.PersistentAction;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1DaoImpl;
import pl.dormezo.mpp.mp.service.job.truncate.ParamTruncateDao;
import pl.dormezo.mpp.mp.service.security.UserDetailRepository;
import pl.dormezo.mpp.sqldialect.MppNamingStrategy;

/**
 * The schema the changelog makes on HSQLDB (the default database) is the one the program reads and
 * writes: Hibernate validates every entity against it, data the entities write is read back by the
 * raw SQL of the JDBC DAOs, and the seeded administrator signs in.
 */
public class ChangelogSchemaTest {

    /** Every entity; in a full build the scan of pl.dormezo finds them too. */
    private static final Class<?>[] ENTITIES = {ConfigParams.class, DomainProfile.class, LoginEvent.class,
            ResetPasswordToken.class, SystemRightJPA.class, SystemRoleJPA.class, SystemUserJPA.class,
            SystemUserPreferenceJPA.class, License.class, Category.class, ExternalStorage.class, Function.class,
            FunctionImpl.class, ParameterLevel.class,
            InputLevel.class, OutputLevel.class, Parameter.class, ParameterEntry.class, ParameterFilter.class,
            FunctionFormalArgument.class, GroovyFunction.class, RhinoFunction.class, LifeSimulationParameters.class,
            SimulationParameters.class, TestCaseBundle.class, TestCasePackage.class, WorkSessionElementJPA.class,
            WorkSessionJPA.class, DomainElement.class, DomainElementAttribute.class, DomainElementExtraAttr.class,
            DomainReference.class, DomainType.class, DomainTypeAttribute.class, DomainTypeCollection.class,
            WorkSessionData.class, Region.class, RegionVersion.class,
            RegionVersionSchedule.class, UserRegionVersion.class, SandboxAttribute.class, SandboxType.class,
            SandboxTypesDefinition.class, SuggestedValueConfiguration.class, PersistentAction.class};

    /** Loaded by name by MapStruct's Mappers (MappersProvider), so named here for a partial compile. */
    private static final Class<?>[] MAPPERS = {RegionMapperImpl.class, RegionVersionMapperImpl.class,
            RegionVersionScheduleMapperImpl.class, ParameterFilterMapperImpl.class, CategoryMapperImpl.class,
            ConfigParamsMapperImpl.class, DomainReferenceMapperImpl.class, LicenseMapperImpl.class,
            WorkSessionElementMapperImpl.class, ExpParameterDtoMapperImpl.class, InputLevelMapperImpl.class,
            OuputLevelMapperImpl.class};

    /**
     * Static because createSchema runs once for the class and all tests share the database and the
     * factory.
     */
    private static DataSource dataSource;
    private static EntityManagerFactory emf;

    @BeforeClass
    public static void createSchema() throws Exception {
        // Must come before the tests read DialectRegistry.getDialectTemplate.
        DialectRegistry.setDialect(MppHsqlDialect.class.getName());
        // A random name keeps this database apart from any other in the same JVM.
        dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:" + UUID.randomUUID() + ";sql.syntax_ora=true", "SA", "");
        try (Connection con = dataSource.getConnection()) {
            Parameters params = new Parameters();
            params.setCon(con);
            params.setUser("SA");
            params.setDialect(MppHsqlDialect.class.getName());
            // The changelog alone creates and seeds the schema; with validate below, Hibernate
            // never changes it.
            new LiquibaseRunner().runLiquibase(params);
        }
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        factory.setPackagesToScan("pl.dormezo");
        // Adds any entity the package scan did not find, checking first so that none is registered
        // twice.
        factory.setPersistenceUnitPostProcessors(unit -> {
            for (Class<?> entity : ENTITIES) {
                if (!unit.getManagedClassNames().contains(entity.getName())) {
                    unit.addManagedClassName(entity.getName());
                }
            }
        });
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        factory.getJpaPropertyMap().put("hibernate.dialect", MppHsqlDialect.class.getName());
        // The naming strategy maps entity and field names to the table and column names the
        // changelog uses; without it, validation would look for other names.
        factory.getJpaPropertyMap().put("hibernate.ejb.naming_strategy", MppNamingStrategy.class.getName());
        // validate makes Hibernate compare each mapped table and column with the database and
        // throw when one is absent or of the wrong type, without altering anything.
        factory.getJpaPropertyMap().put("hibernate.hbm2ddl.auto", "validate");
        factory.getJpaPropertyMap().put("hibernate.cache.use_second_level_cache", "false");
        // Builds the factory here, so a validation failure surfaces in this method.
        factory.afterPropertiesSet();
        emf = factory.getObject();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        // emf is null when createSchema failed before the factory was built; the database is shut
        // down either way.
        if (emf != null) {
            emf.close();
        }
        try (Connection con = dataSource.getConnection()) {
            con.createStatement().execute("shutdown");
        }
    }

    @Test
    public void administratorSignsInWithAllRights() {
        EntityManager em = emf.createEntityManager();
        try {
            DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
            // Passwords are compared as MD5, so success with admin/admin shows that the changelog
            // seeds the admin user with that hash.
            provider.setPasswordEncoder(new Md5PasswordEncoder());
            // Users are looked up through a Spring Data repository over the entity manager and
            // through a users cache read by UserJdbcDao. Both the JPA mapping and the raw SQL
            // therefore meet the seeded rows.
            provider.setUserDetailsService(new UserDetailRepository(
                    new JpaRepositoryFactory(em).getRepository(UserManagementDao.class),
                    new UsersCacheManager(new UserJdbcDao(dataSource))));
            Authentication auth = provider.authenticate(new UsernamePasswordAuthenticationToken("admin", "admin"));
            // The authorities become a sorted list of names, so the comparison with the expected
            // rights does not depend on order.
            List<String> rights = AuthorityUtils.authorityListToSet(auth.getAuthorities()).stream().sorted().toList();
            // all but the prefixes PAR_R_CAT_ and PAR_W_CAT_ of per-category rights
            List<String> systemRights = Arrays.stream(SystemRights.values()).map(Enum::name)
                    .filter(r -> !r.endsWith("_")).sorted().toList();
            // The admin must hold exactly every system right, no more and no fewer.
            assertEquals(systemRights, rights);
        } finally {
            em.close();
        }
    }

    @Test
    public void rawSqlReadsWhatEntitiesWrite() {
        EntityManager em = emf.createEntityManager();
        try {
            // Everything is written in one transaction and committed before reading, so the JDBC
            // DAOs, which take their own connections, see the rows.
            em.getTransaction().begin();
            Category category = new Category();
            category.setName("TARIFFS");
            category.setActive(true);
            em.persist(category);
            Region region = new Region();
            region.setCode("R1");
            em.persist(region);
            RegionVersion version = new RegionVersion();
            version.setRegion(region);
            version.setNumber("1");
            version.setActive(true);
            em.persist(version);

            Parameter parameter = new Parameter();
            parameter.setName("tariff");
            parameter.setLabel("Tariff");
            parameter.setHead(true);
            parameter.addCategory(category);
            parameter.setRegionVersion(version);
            InputLevel in = new InputLevel();
            in.setCode("age");
            in.setType("integer");
            parameter.addInputLevel(in);
            OutputLevel out = new OutputLevel();
            out.setCode("rate");
            out.setType("decimal");
            out.setArray(true);
            parameter.addOutputLevel(out);
            // Two entries, later counted by loadEntries and by countAllEntries.
            parameter.addEntry(new ParameterEntry(new String[]{"18", "1.5"}));
            parameter.addEntry(new ParameterEntry(new String[]{"30", "2.5"}));
            em.persist(parameter);

            RhinoFunction impl = new RhinoFunction();
            impl.setBody("return a;");
            impl.addArgument(new FunctionFormalArgument("a", FunctionArgumentDataType.INTEGER, null));
            Function function = new Function();
            function.setName("premium");
            function.setType("rhino");
            function.setHead(true);
            function.setImplementation(impl);
            function.setCategories(Collections.singleton(category));
            em.persist(function);
            em.getTransaction().commit();

            JpaRepositoryFactory repositories = new JpaRepositoryFactory(em);
            LoaderJdbcDao loader = new LoaderJdbcDao(dataSource);
            // LoaderJdbcDao needs its repositories injected. Spring Data builds them over the same
            // entity manager, and the parameter level repository gets its custom part from
            // ParameterLevelRepositoryImpl.
            ReflectionTestUtils.setField(loader, "regionVersionDao", repositories.getRepository(RegionVersionDao.class));
            ReflectionTestUtils.setField(loader, "regionDao", repositories.getRepository(RegionDao.class));
            ReflectionTestUtils.setField(loader, "categoryDao", repositories.getRepository(CategoryManagementDao.class));
            ReflectionTestUtils.setField(loader, "parameterLevelRepository",
                    repositories.getRepository(ParameterLevelRepository.class, new ParameterLevelRepositoryImpl(dataSource)));
            // The only parameter persisted, read back with its levels, category and region through
            // raw SQL.
            ParameterDto loaded = loader.getAllParameters().get(0);
            assertEquals("tariff", loaded.getName());
            assertTrue(loaded.isHead());
            assertEquals(1, loaded.getInputLevels().size());
            assertTrue(loaded.getOutputLevels().get(0).isArray());
            assertEquals("TARIFFS", loaded.getCategories().iterator().next().getName());
            assertEquals("R1", loaded.getRegion().getCode());
            FunctionDto loadedFunction = loader.getAllFunctions().get(0);
            assertEquals("premium", loadedFunction.getName());
            assertEquals(1, loadedFunction.getCategories().size());

            DialectTemplate dialect = DialectRegistry.getDialectTemplate();
            // Built with the registry's dialect, an empty settings map and an ExternalStorageDao
            // on the same data source.
            EngineJdbcDao engine = new EngineJdbcDao(dataSource, () -> dialect, Collections.emptyMap(),
                    () -> new ExternalStorageDao(dataSource));
            // getId was filled in by the persist above, which links the entity to the engine's
            // lookups.
            EngineJdbcDao.LoadedParameter engineParameter = engine.loadParameter(parameter.getId());
            assertEquals(2, engine.loadEntries(engineParameter).size());
            // One version, because the parameter was saved only under version 1 of region R1.
            assertEquals(1, engine.findParameterVersions("tariff").size());
            assertEquals("premium", engine.loadFunction(function.getId()).getName());

            UserVersionCustomDaoImpl versions = new UserVersionCustomDaoImpl(dialect);
            // The field is named entityManger in the class and is set under that name.
            ReflectionTestUtils.setField(versions, "entityManger", em);
            assertTrue(versions.getAllRegionVersions().get(0).isActive());
            // No UserRegionVersion was persisted, so admin has none.
            assertTrue(versions.getUserRegionVersions("admin").isEmpty());

            ParamSha1DaoImpl sha1 = new ParamSha1DaoImpl(dataSource);
            // countAllEntries counts the two entries of the only parameter.
            assertEquals(2, sha1.countAllEntries());
            ParamTruncateDao truncate = new ParamTruncateDao(dataSource);
            // removeParamEntries with argument 1 returns 1 for this parameter, and
            // findArchiveParams up to the current time finds nothing.
            assertEquals(1, truncate.removeParamEntries(parameter.getId(), 1));
            assertTrue(truncate.findArchiveParams(new Date()).isEmpty());
        } finally {
            em.close();
        }
    }

    @Test
    public void rawSqlOfOtherReadersRuns() {
        // Queries run on tables with no matching rows. The point is that each statement runs on
        // the changelog schema; the empty or null results follow from nothing matching having been
        // written.
        DialectTemplate dialect = DialectRegistry.getDialectTemplate();
        SessionJdbcDao sessions = new SessionJdbcDao(dataSource);
        assertTrue(sessions.findPublishedElements(new SimpleSessionFilter(MpElementType.PARAMETER)
                .withPlusUsers(Collections.singletonList("admin")).withDateFrom(new Date(0)).withDateTo(new Date())).isEmpty());
        assertNull(sessions.getMaxLastUpdate());
        assertTrue(sessions.getLastUpdatesForOpenSessions().isEmpty());

        DomainCacheJdbcDao domain = new DomainCacheJdbcDao(dataSource, () -> dialect);
        assertTrue(domain.findCollections("P").isEmpty());
        assertTrue(domain.findAttributeDefinitions("P").isEmpty());
        // Their results are unchecked: these two calls pass when their SQL runs without throwing.
        domain.findElements("P", null);
        domain.getSessionState("P", "admin");

        GmoSandboxDao sandbox = new GmoSandboxDao(dataSource);
        assertNull(sandbox.findDefinitionId("P"));
        assertTrue(sandbox.findEntities(1).isEmpty());
        assertTrue(sandbox.findSuggestedValues(1).isEmpty());

        // No profile P or region R exists, so no effective version is resolved.
        assertNull(new EffectiveVersionResolver(dataSource, () -> dialect)
                .getVersion("P", "R", "admin", new EffectiveVersionConfiguration(Collections.emptyMap())));
    }
}
