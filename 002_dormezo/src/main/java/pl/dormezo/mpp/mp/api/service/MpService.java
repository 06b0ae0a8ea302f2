/*
 * Contract for the parameter and function engine. It evaluates a parameter code against a
 * ParamContext and simulates parameters, functions and domain attributes inside a Sandbox, where
 * the function variants take argument sources that override the defaults. It also reads parameter
 * and function definitions by id, counts and pages matrix rows, parameters and functions through
 * filters, and lists ids or codes for export.
 */
package pl.dormezo.mpp.mp.api.service;

import java.util.Collection;
import java.util.List;

import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;
import org.springframework.data.domain.PageRequest;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.sandbox.Sandbox;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.service.IntegerProgressListener;

public interface MpService {

    ParamValue get(String paramCode, ParamContext paramContext);

    ParamValue simulateParameter(String code, Sandbox mp);

    Object simulateFunction(String fullCode, Sandbox sandbox, Collection<FunctionArgumentValueSource> overridingArguments);

    Object simulateFunctionInSession(String fullCode, Sandbox sandbox, Collection<FunctionArgumentValueSource> overridingArguments);

    Object simulateAttribute(HyperonDomainAttribute ua, Sandbox correct);

    ParameterDto getParameterDefinition(int pid);

    ParameterDto getParameterDefinitionFromDB(int pid);

    FunctionDto getFunctionDefinitionFromDB(int pid);

    /**
     * Pairs with find, which takes the same parameter id and MatrixFilter plus a PageRequest that
     * selects one page of rows.
     */
    int count(int pid, MatrixFilter matrixFilter);

    List<ParameterEntryDto> find(int pid, MatrixFilter matrixFilter, PageRequest pageRequest);

    List<String> findDistinctLevelValues(String paramCode, String levelCode);

    /**
     * Pairs with findParameters over the same ParamFilter; likewise countFunctions pairs with
     * findFunctions.
     */
    int countParameters(ParamFilter filter);

    List<ParameterDto> findParameters(ParamFilter filter, PageRequest pageRequest);

    List<FunctionDto> findFunctions(FunctionFilter filter, PageRequest pageRequest);

    int countFunctions(FunctionFilter filter);

    void truncateRows(int paramId, MatrixFilter filter);

    /**
     * The parameter's rows pass through the given transformer, the notifier receives progress, and
     * the IAfterReadRowsAction is passed in alongside them.
     */
    void readRows(ParameterDto parameter, ParameterEntryTransformer entryTransformer, IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction afterReadRowsAction);

    List<String> getInputLevels();

    List<Integer> getFunctionToExport(FunctionFilter filter);

    List<Integer> getParamToExport(ParamFilter filter);

    List<String> getFunctionCodesToExport(FunctionFilter filter);

    List<String> getParamCodesToExport(ParamFilter filter);

    /**
     * Scoped by both a parameter code and a region code as well as the filter;
     * getMultiFunctionToExport does the same for functions.
     */
    List<Integer> getMultiParamToExport(String paramCode, String regionCode, ParamFilter filter);

    List<Integer> getMultiFunctionToExport(String functionCode, String regionCode, FunctionFilter filter);
}
