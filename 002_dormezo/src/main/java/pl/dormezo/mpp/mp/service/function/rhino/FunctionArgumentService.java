package pl.dormezo.mpp.mp.service.function.rhino;

import static pl.dormezo.mpp.utils.Messages.message;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.sandbox.Sandbox;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;

@Service
public class FunctionArgumentService {

    private static final Logger log = LoggerFactory.getLogger(FunctionArgumentService.class);

    /**
     * Default Context argument, stripped from every formal argument list in getFormalArguments by
     * equality.
     */
    private static final FunctionFormalArgumentDto IGNORED_DEFAULT_CONTEXT = FunctionFormalArgumentDto.newDefaultContext();

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private ParamService paramService;

    /**
     * Creates an list of values for the formal arguments of a function
     * given as a list of FunctionArgumentValueSource objects.
     * The order of the returned list is the same as that of formal parameters of a function.
     *
     * @param functionName binary function name (rhino only)
     * @param argumentSources sources for function arguments
     * @param sandbox that should be queried for values
     * @return list of values for function arguments
     * @throws MpException if arguments are not defined or their values are inconsistent with formal arguments
     *          or if problems with providing them are encountered
     */
    public List<Object> createFunctionArgs(String functionName, Collection<FunctionArgumentValueSource> argumentSources, Sandbox sandbox) {
        log.debug("entering createFunctionArgs for function " + functionName);
        List<FunctionFormalArgumentDto> formalArguments = getFormalArguments(functionName);

        // uniqueIndex rejects duplicate argument names with IllegalArgumentException. Sources
        // naming no formal argument are ignored.
        Map<String, FunctionArgumentValueSource> namesToValueSources =
                Maps.uniqueIndex(argumentSources, FunctionArgumentValueSource::getArgumentName);

        List<Object> ret = new ArrayList<>();
        // Loop over formal arguments, not sources, so the result keeps the function's parameter
        // order.
        for (FunctionFormalArgumentDto fa: formalArguments) {
            FunctionArgumentValueSource vs = namesToValueSources.get(fa.getName());
            if (vs == null) {
                // The error goes to the sandbox result first, so it is visible there as well as in
                // the thrown exception.
                reportMissingArgument(functionName, fa, sandbox);
                throw new MpException(message("parametrization.functions.rhino.arguments.missingArgument", fa.getName(), functionName));
            }
            ret.add(new ArgumentValueFetcher(fa, vs, sandbox).getArgumentValue());
        }
        log.debug("leaving createFunctionArgs for function " + functionName);
        return ret;
    }

    /**
     * Fill valueSource.formalArgument for every FunctionArgumentValueSource with incomplete information.
     * @param functionName binary function name (rhino only)
     * @param valueSources list of sources
     */
    public void fillArgumentsTypes(String functionName, List<FunctionArgumentValueSource> valueSources) {
        List<FunctionFormalArgumentDto> formalArguments = getFormalArguments(functionName);
        // Duplicate formal argument names would make uniqueIndex throw.
        ImmutableMap<String, FunctionFormalArgumentDto> namesToFormalArgs = Maps.uniqueIndex(formalArguments, FunctionFormalArgumentDto::getName);

        for (FunctionArgumentValueSource vs: valueSources) {
            // Complete sources are left untouched.
            if (!vs.isComplete()) {
                FunctionFormalArgumentDto formal = namesToFormalArgs.get(vs.getArgumentName());
                // An unknown argument name does not fail; it is typed as OBJECT instead.
                if (formal == null) {
                    log.warn("fillArgumentsTypes: formal argument {} not found in function {}, using FunctionArgumentDataType.OBJECT", vs.getArgumentName(), functionName);
                    formal = new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, vs.getArgumentName());
                }
                // A null sandbox is allowed here because enrichment never reads it;
                // getArgumentValue would need one.
                new ArgumentValueFetcher(formal, vs, null).enrichValueSourceIfNeeded();
            }
        }
    }

    /**
     * Fetches the perspective covered list of formal arguments for a function with the Default Context arguments removed.
     * @param functionName name of the function
     * @return list of argument DTOs
     * @throws HyperonRuntimeException if the function with the given name is not available for the user
     */
    private List<FunctionFormalArgumentDto> getFormalArguments(String functionName) {
        FunctionDto f = perspectiveProvider.getFunction(functionName);
        // Throws HyperonRuntimeException rather than MpException, so callers catching only
        // MpException do not see this case.
        if (f == null) {
            throw new HyperonRuntimeException("Function not found or unavailable for user: " + functionName);
        }

        List<FunctionFormalArgumentDto> formalArguments = RhinoFunctionDto.getArguments(f);
        // Removes the first element equal to the default context; a list without it is returned as
        // is.
        formalArguments.remove(IGNORED_DEFAULT_CONTEXT);
        return formalArguments;
    }

    private void reportMissingArgument(String functionName, FunctionFormalArgumentDto arg, Sandbox sandbox) {
        String message = message("parametrization.functions.rhino.arguments.errorMissingArgument", arg.getName(), functionName);
        log.debug(message);
        sandbox.getResult().addError(message);
    }

    /**
     * Enrich valueSource.formalArgument and valueSource.type if needed
     * and extract an object of the correct class to serve as an argument
     * of a binary function.
     */
    class ArgumentValueFetcher {

        private final FunctionFormalArgumentDto formalArgument;
        private final FunctionArgumentValueSource valueSource;
        private final Sandbox sandbox;

        /**
         * @param formalArgument lists class of the object an argument value
         *                       should resolved to as well as names and numbers
         *                       of corresponding argument of a binary function
         * @param valueSource the object containing the argument value
         * @param sandbox sandbox used for calling mocking functions and collecting messages
         */
        ArgumentValueFetcher(FunctionFormalArgumentDto formalArgument, FunctionArgumentValueSource valueSource, Sandbox sandbox) {
            this.formalArgument = formalArgument;
            this.valueSource = valueSource;
            this.sandbox = sandbox;
        }

        /**
         * Return an object of the correct class to serve as an argument
         * of a binary function.
         *
         * The <code>valueSource</code> instance given to a constructor plays
         * the double role of the valid argument source (if
         * <code>valueSource.value</code> is not null) as well as a spec for
         * the function to be called so that its return value should be used
         * instead (if <code>valueSource.value</code> contains the name
         * of a parametrisation function returning the value of the correct type).
         * <p>
         * In addition to getting the value to return it also verifies that this value
         * has the correct data type and throws an exception if it hasn't.
         *
         * @return the value for the argument
         * @throws MpException if there are some problems with obtaining or decoding the value.
         */
        public Object getArgumentValue() {
            // Enrichment comes first, so the value source carries its formal argument and type
            // even if decoding fails.
            enrichValueSourceIfNeeded();
            // For complex types the value is not decoded; it names a parametrization function
            // whose result becomes the argument.
            if (FunctionArgumentDataType.getComplexTypes().contains(formalArgument.getDataType())) {
                return callFunctionForMockValue();
            } else {
                try {
                    return formalArgument.getDataType().decode(valueSource.getValue());
                }
                catch (RuntimeException e) {
                    // Decoding failures are rethrown with the raw value, expected class and source
                    // code, keeping the original as cause.
                    throw new MpException(message("parametrization.functions.rhino.arguments.errorDecodingArgument",
                            valueSource.getValue(),
                            formalArgument.getType().getCanonicalName(),
                            valueSource.getCode()
                            ), e);
                }
            }
        }

        /**
         * Fill valueSource.formalArgument and valueSource.type if needed.
         */
        void enrichValueSourceIfNeeded() {
            // Only missing fields are filled; values already set on the source are kept.
            if (valueSource.getFormalArgument() == null) {
                valueSource.setFormalArgument(formalArgument);
            }
            if (valueSource.getType() == null) {
                // The type is stored as the canonical class name, e.g. "java.lang.String".
                valueSource.setType(formalArgument.getType().getCanonicalName());
            }
        }

        /**
         * Call a parametrization function to get a mock value for an argument
         * of a rhino function that belongs to a complex type
         * so that it cannot be filled using <code>FunctionArgumentDataType.decode()</code>
         *
         * @return returned value
         * @throws MpException if the provided name doesn't corresponds to any
         *                     available function or error occurred during the
         *                     call of the function
         */
        private Object callFunctionForMockValue() {
            String mockingFunctionName = valueSource.getValue();

            sandbox.getResult().addDebug(message("parametrization.functions.rhino.arguments.callingMockingFunction", mockingFunctionName, valueSource.getCode()));

            // Start time for the duration message written in the finally, so timing is reported on
            // failure too.
            long t = System.currentTimeMillis();

            try {
                Object ret = paramService.call(mockingFunctionName, sandbox);
                verifyReturnType(ret);
                return ret;
            } catch (RuntimeException e) {
                // Failures of the call are rethrown naming the mocking function and the source
                // code.
                throw new MpException(message("parametrization.functions.rhino.arguments.errorCallingMockingFunction", mockingFunctionName, valueSource.getCode()), e);
            } finally {
                sandbox.getResult().addDebug(message("parametrization.functions.rhino.arguments.mockingFunctionRunningTime", mockingFunctionName, (System.currentTimeMillis() - t)));
            }
        }

        /**
         * Warn if the object returned by a parametrization function is null
         * and verify that it belongs to the correct argument class.
         * @param returnedValue the returned value
         * @throws MpException if the wrong class was returned.
         */
        void verifyReturnType(Object returnedValue) {
            String mockingFunctionName = valueSource.getValue();

            // Null is accepted with only a warning; it skips the class check below.
            if (returnedValue == null) {
                sandbox.getResult().addWarning(message("parametrization.functions.rhino.arguments.mockingFunctionReturnedNull", mockingFunctionName));
            } else {
                sandbox.getResult().addDebug(message("parametrization.functions.rhino.arguments.returnedValue", returnedValue.toString()));
            }

            // The null guard is needed because isInstance is false for null. Subclasses of the
            // expected type pass.
            if (returnedValue != null && !formalArgument.getType().isInstance(returnedValue)) {
                throw new MpException(message("parametrization.functions.rhino.arguments.incorrectTypeReturned",
                        mockingFunctionName, valueSource.getCode(),
                        returnedValue.getClass().getCanonicalName(),
                        formalArgument.getType().getCanonicalName()));
            }
        }
    }
}
