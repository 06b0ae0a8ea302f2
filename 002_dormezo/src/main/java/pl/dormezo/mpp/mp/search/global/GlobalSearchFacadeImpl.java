/*
 * Spring service that fulfils the facade by delegating to the parameter, function, sandbox, domain
 * and parameter-entry services. Every lookup except findParameterEntries first binds the caller's
 * existing work session to SessionManager before delegating. No session is bound when none exists.
 * The fullSearch flags switch between all heads from the parameterization services and the
 * perspective provider's views. Matrix entry searches are routed by mode with a fixed row limit.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class GlobalSearchFacadeImpl implements GlobalSearchFacade {

    private PerspectiveProvider perspectiveProvider;
    private DomainCacheService domainCacheService;
    private SandboxTypesDefinitionService sandboxService;
    private GlobalSearchParameterEntryService parameterEntryService;
    private WorkSessionService workSessionService;
    private ParameterizationService<FunctionDto> functionService;
    private ParameterizationService<ParameterDto> parameterService;

    @Autowired
    public GlobalSearchFacadeImpl(PerspectiveProvider perspectiveProvider,
                                  DomainCacheService domainCacheService, SandboxTypesDefinitionService sandboxService,
                                  GlobalSearchParameterEntryService parameterEntryService,
                                  WorkSessionService workSessionService, ParameterizationService<FunctionDto> functionService,
                                  ParameterizationService<ParameterDto> parameterService) {
        this.perspectiveProvider = perspectiveProvider;
        this.domainCacheService = domainCacheService;
        this.sandboxService = sandboxService;
        this.parameterEntryService = parameterEntryService;
        this.workSessionService = workSessionService;
        this.functionService = functionService;
        this.parameterService = parameterService;
    }

    @Override
    public Collection<ParameterDto> getAllParams(boolean fullSearch) {
        // When fullSearch is true, heads are streamed from parameterService with true as its
        // argument and collected into a new list. Otherwise the perspective's parameter view is
        // returned as given.
        bindCurrentWorkSessionIfExists();
        if (fullSearch) {
            return parameterService.getAllHeads(true).collect(Collectors.toList());
        }
        return perspectiveProvider.getParameterView();
    }

    @Override
    public Collection<FunctionDto> getAllFunctions(boolean fullSearch) {
        // Same split as getAllParams, using the function service and the perspective's function
        // view.
        bindCurrentWorkSessionIfExists();
        if (fullSearch) {
            return functionService.getAllHeads(true).collect(Collectors.toList());
        }
        return perspectiveProvider.getFunctionView();
    }

    @Override
    public Collection<SandboxTypeDto> getAllSandboxTypes() {
        bindCurrentWorkSessionIfExists();
        return sandboxService.getAllTypes();
    }

    @Override
    public Collection<SandboxAttributeDto> getAllSandboxAttributes(int typeId) {
        bindCurrentWorkSessionIfExists();
        return sandboxService.getAllAttributes(typeId);
    }

    @Override
    public Collection<HyperonDomainAttribute> getAllADomainAttributes(Set<String> profiles) {
        bindCurrentWorkSessionIfExists();
        return domainCacheService.findAllAttributes(profiles);
    }

    @Override
    public Collection<DomainElementBasicDto> getAllADomainElements() {
        bindCurrentWorkSessionIfExists();
        return domainCacheService.findAllElements();
    }

    @Override
    public Collection<ParameterEntryDto> findParameterEntries(GlobalSearchCriteria searchCriteria,
                                                              ParameterMatrixSearchMode searchMode,
                                                              boolean likeSearch) {
        // The same limit of 1000 is handed to every mode, and callers cannot change it. No work
        // session is bound here; the criteria carries its own work session id for the entry
        // service.
        int queryLimit = 1000;
        // A null searchMode throws NullPointerException at the switch. The default branch is
        // reached only by a constant with no case here.
        switch (searchMode) {
            case HISTORIC:
                return parameterEntryService.findInHistoricEntries(searchCriteria, likeSearch, queryLimit);
            case CURRENT_VIEW:
                return parameterEntryService.findInCurrentViewEntries(searchCriteria, likeSearch, queryLimit);
            case FULL:
                return parameterEntryService.findInAllEntries(searchCriteria, likeSearch, queryLimit);
            default:
                throw new UnsupportedOperationException("unsupported search mode:" + searchMode);
        }
    }

    private void bindCurrentWorkSessionIfExists() {
        // A null result means there is no current session, and the bind is then skipped. Any
        // session bound earlier on this thread is left as it is.
        WorkSession currentWorkSession = workSessionService.getWorkSession(false);
        if (currentWorkSession != null) {
            SessionManager.bind(currentWorkSession);
        }
    }

}
