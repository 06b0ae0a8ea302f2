/*
 * Builds the "current" side of an extract comparison from the parameters that match a filter. It
 * loads their extracts into the inherited map and list of codes, and reports progress per
 * parameter.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import java.util.List;

import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.ui.Messages;

@SuppressWarnings("unchecked")
public class ExtractParameterImporter extends AbstractExtractImporter {

    private ParamFilter filter;
    private ParameterManager parameterManager;
    private MpService mpService;

    public ExtractParameterImporter(String uploadedFilename, ParamFilter filter,
                                    ParameterManager parameterManager, MpService mpService, ImportResultHandler handler) {
        super(uploadedFilename, handler);

        this.filter = filter;
        this.mpService = mpService;
        this.parameterManager = parameterManager;
        // The count is taken once, at construction, and may differ from what the later query
        // returns if data changes in between.
        this.howManyParameters = mpService.countParameters(filter);
    }

    @Override
    protected void getShaForCurrentList() {
        stepName = Messages.message("parametrization.common.filters.extract.result.currentStep.name.parameter");
        // One page of Integer.MAX_VALUE size fetches every matching parameter in a single query.
        // The raw cast relabels the returned list as ParameterDto.
        for (ParameterDto parameterDto : (List<ParameterDto>) (List) mpService.findParameters(filter, new PageRequest(0, Integer.MAX_VALUE))) {
            updateStatus(parameterDto.getCode(), 0);
            currentParameters.put(parameterDto.getCode(), parameterManager.getParameterExtract(parameterDto.getId()));
            allParametersCodes.add(parameterDto.getCode());
            // Interruption is checked after each parameter is stored, so a stop request lets the
            // current parameter finish and skips the rest.
            if (importStatus.isInterrupted()) {
                return;
            }
        }
    }


}
