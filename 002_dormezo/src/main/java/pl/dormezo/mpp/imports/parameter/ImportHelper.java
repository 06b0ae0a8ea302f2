package pl.dormezo.mpp.imports.parameter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;

/**
 * Class delegating import related methods to MP beans and exposing them to modules,
 * so that other modules do not have to know MP modules, only this particular class.
 */
@Component
public class ImportHelper {

    private MpCrudService2 crudService;
    private ParameterManager parameterManager;

    @Autowired
    public ImportHelper(MpCrudService2 crudService, ParameterManager parameterManager) {
        this.crudService = crudService;
        this.parameterManager = parameterManager;
    }

    /**
     * Imports given entries into parameter.
     * @param parameter to which entries want to be added
     * @param entries that will be added
     */
    public void importEntries(ParameterDto parameter, List<ParameterEntry> entries) {
        // Delegates straight to the CRUD service; no checks are done here.
        crudService.importEntries(parameter, entries);
    }

    /**
     * @param pid of parameter as it is defined on server
     * @return fresh parameter from server
     */
    public ParameterDto getParameterDefinition(int pid) {
        // Delegates to the parameter manager, so callers need no MP service of their own.
        return parameterManager.getFreshParameter(pid);
    }
}
