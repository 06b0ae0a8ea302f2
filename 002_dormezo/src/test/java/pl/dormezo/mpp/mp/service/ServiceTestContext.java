package pl.dormezo.mpp.mp.service;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.hyperon.sqldialect.MppHsqlDialect;
import pl.dormezo.mpp.dao.domain.DomainElementDaoImpl;
import pl.dormezo.mpp.mapper.*;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.FunctionRepositoryImpl;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.ParameterMatrixDaoImpl;
import pl.dormezo.mpp.mp.dao.WorkSessionDaoImpl;
import pl.dormezo.mpp.mp.dao.common.CommonDaoImpl;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepositoryImpl;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepositoryImpl;
import pl.dormezo.mpp.mp.dao.parameter.level.ParameterLevelRepositoryImpl;
import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;
import pl.dormezo.mpp.mp.dao.query.MatrixFilterQueryBuilder;
import pl.dormezo.mpp.mp.dao.query.ParameterEntryQueryBuilder;
import pl.dormezo.mpp.mp.dao.query.ParameterEntrySearchCriteriaQueryBuilder;
import pl.dormezo.mpp.mp.dao.query.ParameterQueryBuilder;
import pl.dormezo.mpp.mp.facade.MppFacadeImpl;
import pl.dormezo.mpp.mp.helper.ParameterSynchronizer;
import pl.dormezo.mpp.mp.hilo.MppIdGenerator;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.SessionCacheManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementServiceImpl;
import pl.dormezo.mpp.mp.service.converter.FunctionConverter;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementServiceImpl;
import pl.dormezo.mpp.mp.service.domain.DomainObjectWorkSessionElementListenerImpl;
import pl.dormezo.mpp.mp.service.function.worksession.listener.FunctionWorkSessionElementListenerImpl;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1Service;
import pl.dormezo.mpp.mp.service.parameter.worksession.listener.ParameterWorkSessionElementListenerImpl;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.region.VersionService;
import pl.dormezo.mpp.mp.service.util.DiffUtil;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionServiceImpl;
import pl.dormezo.mpp.mp.service.worksession.notifier.PublishNotificationSender;
import pl.dormezo.mpp.sqldialect.MppNamingStrategy;
import pl.dormezo.utils.LiquibaseRunner;
import pl.dormezo.utils.Parameters;

/**
 * The program's work-session and parameter beans, wired by Spring over an in-memory HSQLDB made by
 * the changelog. Services outside these jobs are stand-ins that refuse every call; the publish
 * notification is recorded instead of sent.
 */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
@EnableJpaRepositories(basePackages = "pl.dormezo.mpp")
@Import({WorkSessionServiceImpl.class, WorkSessionDaoImpl.class, SessionCacheManager.class, ParamCacheManager.class,
        FunctionCacheManager.class, VersionCacheManager.class, PerspectiveProvider.class, ParameterManagerImpl.class,
        FunctionManagerImpl.class, MpCrudService2Impl.class, ParameterConverter.class, FunctionConverter.class,
        ParameterJdbcDao.class, ParameterMatrixDaoImpl.class, ParameterSynchronizer.class, MppIdGenerator.class,
        CommonDaoImpl.class, FunctionRepositoryImpl.class, ParameterQueryBuilder.class, ParameterEntryQueryBuilder.class,
        ParameterEntrySearchCriteriaQueryBuilder.class, MatrixFilterQueryBuilder.class, ExternalStorageQueryBuilder.class,
        CategoryManagementServiceImpl.class, ParameterWorkSessionElementListenerImpl.class,
        FunctionWorkSessionElementListenerImpl.class, DomainElementServiceImpl.class,
        DomainObjectWorkSessionElementListenerImpl.class, DiffUtil.class, MppFacadeImpl.class})
public class ServiceTestContext {

    /** Found by name (repository fragments, MapStruct mappers), so named here for a partial compile. */
    static final Class<?>[] LOADED_BY_NAME = {ParameterEntryRepositoryImpl.class, ExternalStorageRepositoryImpl.class,
            ParameterLevelRepositoryImpl.class, DomainElementDaoImpl.class, RegionMapperImpl.class, RegionVersionMapperImpl.class,
            RegionVersionScheduleMapperImpl.class, ParameterFilterMapperImpl.class, CategoryMapperImpl.class,
            ConfigParamsMapperImpl.class, DomainReferenceMapperImpl.class, LicenseMapperImpl.class,
            WorkSessionElementMapperImpl.class, ExpParameterDtoMapperImpl.class, InputLevelMapperImpl.class,
            OuputLevelMapperImpl.class};

    /** Sessions whose publication was announced. */
    static final List<WorkSession> PUBLISHED = new ArrayList<>();

    static {
        DialectRegistry.setDialect(MppHsqlDialect.class.getName());
    }

    @Bean
    public DataSource dataSource() throws Exception {
        DataSource dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:" + UUID.randomUUID() + ";sql.syntax_ora=true", "SA", "");
        try (Connection con = dataSource.getConnection()) {
            Parameters params = new Parameters();
            params.setCon(con);
            params.setUser("SA");
            params.setDialect(MppHsqlDialect.class.getName());
            new LiquibaseRunner().runLiquibase(params);
        }
        return dataSource;
    }

    @Bean
    public DialectTemplate dialectTemplate() {
        return DialectRegistry.getDialectTemplate();
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        factory.setPackagesToScan("pl.dormezo");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        factory.getJpaPropertyMap().put("hibernate.dialect", MppHsqlDialect.class.getName());
        factory.getJpaPropertyMap().put("hibernate.ejb.naming_strategy", MppNamingStrategy.class.getName());
        factory.getJpaPropertyMap().put("hibernate.id.new_generator_mappings", "false");
        factory.getJpaPropertyMap().put("hibernate.cache.use_second_level_cache", "false");
        return factory;
    }

    @Bean
    public JpaTransactionManager transactionManager(EntityManagerFactory emf, DataSource dataSource) {
        JpaTransactionManager manager = new JpaTransactionManager(emf);
        manager.setDataSource(dataSource);
        return manager;
    }

    @Bean
    public PublishNotificationSender publishNotificationSender() {
        return new PublishNotificationSender(null, null, null, 0, 0) {
            @Override
            public void sendNotifications(WorkSession session) {
                PUBLISHED.add(session);
            }
        };
    }

    @Bean
    public RegionService regionService() {
        return refusing(RegionService.class);
    }

    @Bean
    public VersionService versionService() {
        return refusing(VersionService.class);
    }

    @Bean
    public DomainCacheService domainCacheService() {
        return refusing(DomainCacheService.class);
    }

    @Bean
    public CategoryAuthService categoryAuthService() {
        return refusing(CategoryAuthService.class);
    }

    @Bean
    public ParamSha1Service paramSha1Service() {
        return refusing(ParamSha1Service.class);
    }

    private static <T> T refusing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return type.getSimpleName() + " stand-in";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    break;
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
        }));
    }
}
