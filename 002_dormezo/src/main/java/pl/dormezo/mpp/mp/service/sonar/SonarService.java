/*
 * Builds the quality report for all functions and parameters, or a result for a single function.
 * Context models are built first, once per profile from its sandbox, and shared by both passes.
 * Each function is compiled by the validator for its script type and then checked against the
 * context models. Each parameter's input level paths are checked for syntax and for resolving to a
 * value attribute. An item with no profile is checked against every profile's model.
 */
package pl.dormezo.mpp.mp.service.sonar;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.annotated.annotations.CtxPathParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.persistence.sandbox.GmoSandbox;
import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.function.SandboxPathAnalyser;
import pl.dormezo.mpp.mp.service.function.SandboxValidator;
import pl.dormezo.mpp.mp.service.function.ValidationResult;
import pl.dormezo.mpp.mp.service.function.groovy.validator.GroovyCompilationValidator;
import pl.dormezo.mpp.mp.service.function.groovy.validator.GroovyValidationResult;
import pl.dormezo.mpp.mp.service.function.rhino.validator.RhinoCompilationValidator;
import pl.dormezo.mpp.mp.service.function.rhino.validator.RhinoValidationResult;
import pl.dormezo.mpp.mp.service.sonar.context.CtxModel;
import pl.dormezo.mpp.mp.service.sonar.parameters.InputLevelsValidationResult;
import pl.dormezo.mpp.mp.service.sonar.parameters.ParameterReport;
import pl.dormezo.mpp.mp.service.sonar.parameters.ParameterResult;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;

@Service
public class SonarService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private MpService service;

    @Autowired
    private SandboxTypesDefinitionService sandboxService;

    @Autowired
    private DomainProfileService domainProfileService;

    /**
     * Models are built for every profile and reused by both passes; the function pass creates the
     * report, so it must run before the parameter report is attached.
     */
    public SonarReport createReport() {
        Long start = System.currentTimeMillis();
        log.debug("enter createReport");

        Map<String, CtxModel> mapProfileToAccessModel = getAllContextModels(null);
        SonarReport report = createReportBasedOnFunctions(mapProfileToAccessModel);
        report.setParameterReport(createReportBasedOnParameters(mapProfileToAccessModel));

        log.info("finishing sonar report " + (System.currentTimeMillis() - start) + " ms");
        return report;
    }

    public SonarReportResult createFunctionReport(FunctionDto f) {
        // Only the function's own profile is loaded; a function with no profile code loads every
        // profile, since getAllContextModels treats null as all.
        Map<String, CtxModel> mapProfileToAccessModel = getAllContextModels(f.getProfileCode());
        return createFunctionResult(mapProfileToAccessModel.values(), f);
    }

    /**
     * Null means all domain profiles. Profiles whose sandbox lookup returns null get no entry in
     * the map, so later lookups for them find nothing.
     */
    private Map<String, CtxModel> getAllContextModels(String profileCode) {
        List<String> profiles;
        if (profileCode == null) {
            profiles = domainProfileService.getAll()
                    .stream()
                    .map(DomainProfileDto::getCode)
                    .collect(Collectors.toList());
        } else {
            profiles = Collections.singletonList(profileCode);
        }
        Map<String, CtxModel> result = new HashMap<>();
        for (String profile : profiles) {
            GmoSandbox gmoSandbox = sandboxService.getSandbox(profile);
            if (gmoSandbox != null) {
                CtxModel ctxAccessModel = new CtxModel(gmoSandbox);
                result.put(profile, ctxAccessModel);
            }

        }
        return result;
    }

    private ParameterReport createReportBasedOnParameters(
            Map<String, CtxModel> mapProfileToContextModel) {
        // A single page starting at index 0 with size Integer.MAX_VALUE fetches all parameters in
        // one call.
        List<ParameterDto> allParameters = service.findParameters(new ParamFilter(),
                new PageRequest(0, Integer.MAX_VALUE));

        ParameterReport parameterReport = new ParameterReport();
        for (ParameterDto parameterDto : allParameters) {
            Collection<CtxModel> ctxAccessModels = getContextModelsForProfile(
                    mapProfileToContextModel,
                    parameterDto.getProfileCode());
            InputLevelsValidationResult result = validateParameter(ctxAccessModels, parameterDto);
            parameterReport.addResult(new ParameterResult(parameterDto.getCode(), result));
        }
        return parameterReport;
    }

    private InputLevelsValidationResult validateParameter(
            Collection<CtxModel> ctxAccessModels, ParameterDto parameterDto) {
        InputLevelsValidationResult result = new InputLevelsValidationResult();
        // The total counts every input level, including those skipped below for having no
        // property.
        result.setInputLevelsTotal(parameterDto.getInputLevels().size());
        for (InputLevelDto inputLevelDto : parameterDto.getInputLevels()) {
            String path = inputLevelDto.getProperty();

            // Levels without a property path are not validated and add no error.
            if (path == null) {
                continue;
            }
            // Bad syntax is reported and the level is skipped, so the analyser only runs on paths
            // that parse.
            if (!SandboxPathAnalyser.isCorrectSyntax(path)) {
                result.addError("Invalid context path syntax in '" + path + "'",
                        inputLevelDto.getCode());
                continue;
            }

            SandboxPathAnalyser pathAnalyser =
                    new SandboxPathAnalyser(ctxAccessModels);
            // If none of the attribute types found for the path from the root is VALUE, the level
            // gets an error.
            if (!pathAnalyser.findCtxAttrTypesFromRoot(path)
                    .contains(CtxPathParam.CtxAttrType.VALUE)) {
                String errorMessage = getFullPathErrorMessage(path, parameterDto.getProfileCode());
                result.addError(errorMessage, inputLevelDto.getCode());
            }
        }
        return result;
    }

    private String getFullPathErrorMessage(String path, String profile) {
        // For path a.b and profile P this gives 'a.b' is not a valid full context path for profile
        // 'P'; with no profile, the suffix is left off.
        return "'" + path + "' is not a valid full context path" +
                (profile == null ? "" : " for profile '" + profile + "'");
    }

    private SonarReport createReportBasedOnFunctions(
            Map<String, CtxModel> mapProfileToContextModel) {
        // As for parameters, one unbounded page loads every function.
        List<FunctionDto> all = service.findFunctions(new FunctionFilter(),
                new PageRequest(0, Integer.MAX_VALUE));

        FunctionReport functionReport = new FunctionReport();
        for (FunctionDto f : all) {
            Collection<CtxModel> ctxAccessModels = getContextModelsForProfile(
                    mapProfileToContextModel,
                    f.getProfileCode());
            functionReport.addResult(createFunctionResult(ctxAccessModels, f));
        }
        log.debug("leave createReport: {}", functionReport);
        return new SonarReport(functionReport);
    }

    private Collection<CtxModel> getContextModelsForProfile(Map<String,
            CtxModel> mapProfileModel, String profile) {

        // A function or parameter without a profile is checked against every profile's model.
        if (profile == null) {
            return mapProfileModel.values();
        }
        // For a profile with no sandbox the map has no entry, so the list holds a single null.
        return Collections.singletonList(mapProfileModel.get(profile));
    }

    private FunctionResult createFunctionResult(Collection<CtxModel> ctxAccessModels,
                                                FunctionDto f) {
        // Compilation is checked first, and the sandbox validator then decorates that same result,
        // so both sets of messages end up in one ValidationResult.
        String body = f.getImpl().body();
        ValidationResult result;
        if (f.getImpl() instanceof GroovyFunctionDto) {
            result = new GroovyValidationResult();
            result = new GroovyCompilationValidator(body).validateAndDecorate(result);
        } else if (f.getImpl() instanceof RhinoFunctionDto) {
            RhinoFunctionDto dto = (RhinoFunctionDto) f.getImpl();
            result = new RhinoValidationResult();
            result = new RhinoCompilationValidator(body, dto.getLegacyArgs())
                    .validateAndDecorate(result);
        } else {
            // Any other implementation type throws, which stops the whole report rather than
            // skipping that function.
            throw new UnknownFunctionTypeException(f.getImpl().getClass(), f.getImpl().getType());
        }
        result = new SandboxValidator(body, f.getProfileCode(), ctxAccessModels)
                .validateAndDecorate(result);
        return new FunctionResult(f.getCode(), result);
    }

}
