/*
 * Chooses which domain configuration export a snapshot export uses: the session-based one when the
 * element configuration asks for export from the session, and the full export otherwise. Both
 * implementations are injected by their qualifiers and handed out as they are.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain.impl;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FromSessionFilter;
import pl.dormezo.mpp.snapshot.job.exp.domain.DomainConfigExportService;
import pl.dormezo.mpp.snapshot.job.exp.domain.SnapshotExportDomainConfigServiceProvider;

/**
 * Implementacja serwisu zwracającego serwis eksportu konfiguracji wartości domenowych w zalezności od atrybutów obiektu
 * {@link pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration}
 */
@Service
class SnapshotExportDomainConfigServiceProviderImpl implements SnapshotExportDomainConfigServiceProvider {

    private final DomainConfigExportService fullConfigurationExport;
    private final DomainConfigExportService sessionConfigurationExport;

    @Autowired
    SnapshotExportDomainConfigServiceProviderImpl(
            @Qualifier("fullExport") DomainConfigExportService fullConfigurationExport,
            @Qualifier("sessionExport") DomainConfigExportService sessionConfigurationExport) {
        this.fullConfigurationExport = fullConfigurationExport;
        this.sessionConfigurationExport = sessionConfigurationExport;
    }

    /**
     * Throws NullPointerException for a null configuration before any lookup.
     */
    @Override
    public DomainConfigExportService getConfigService(ElementConfiguration elementConfiguration) {
        Objects.requireNonNull(elementConfiguration);
        return getProperConfigExportService(elementConfiguration);
    }

    /**
     * A missing FromSessionFilter item, a false flag or a null flag all fall back to the full
     * export, since Optional.map turns null into empty. Only a true flag selects the session
     * export.
     */
    private DomainConfigExportService getProperConfigExportService(ElementConfiguration elementConfiguration) {
        Optional<Boolean> isFilterActive = elementConfiguration
                .getConfigurationItem(FromSessionFilter.class)
                .map(FromSessionFilter::isExportFromSession);
        return isFilterActive.filter(Boolean::booleanValue)
                .map(b -> sessionConfigurationExport)
                .orElse(fullConfigurationExport);
    }
}
