/*
 * Evaluates parameters, functions and domain attributes inside a Sandbox and records errors,
 * warnings and evaluation time on the sandbox result. It also serves parameter and function
 * definitions, either from a cache or from the repositories, and pages through parameter matrix
 * entries. Distinct level values are cached per parameter and level. For export, it collects ids
 * and codes of every matching parameter or function. Most lookups run with the current work
 * session bound to SessionManager and unbind it in a finally block, so the binding lasts only for
 * that call. Four collaborators arrive through the constructor, and the rest are field-injected by
 * Spring.
 */
package pl.dormezo.mpp.mp.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.ParameterValueNotFoundException;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.core.EmptyParamValue;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.ParameterMatrixDao;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.manager.MpQueryCache;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.query.QueryKey;
import pl.dormezo.mpp.mp.manager.query.StringList;
import pl.dormezo.mpp.mp.sandbox.Sandbox;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationStatus;
import pl.dormezo.mpp.mp.service.converter.FunctionConverter;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.converter.ParameterEntryConverter;
import pl.dormezo.mpp.mp.service.function.rhino.FunctionArgumentService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.search.FunctionSearchService;
import pl.dormezo.mpp.mp.service.search.ParamSearchService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.service.IntegerProgressListener;

@Service
public class MpServiceImpl implements MpService {
	private final Logger log = LoggerFactory.getLogger(getClass());

	private ParameterRepository parameterRepository;
	private ParameterMatrixDao matrixDao;
	private ParamSearchService paramSearchService;
	private FunctionRepository functionRepository;

	/**
	 * Created directly rather than injected, so it is the same instance for the life of this
	 * service.
	 */
	private ParameterEntryConverter entryConverter = new ParameterEntryConverter();

	@Autowired
	private FunctionConverter functionConverter;
	@Autowired
	private ParameterConverter paramConverter;
	@Autowired
	private ParamCacheManager paramCacheManager;
	@Autowired
	private PerspectiveProvider perspectiveProvider;
	@Autowired
	private FunctionSearchService functionSearchService;
	@Autowired
	private MpQueryCache queryCache;
	@Autowired
	private WorkSessionService workSessionService;
	@Autowired
	private ParamService paramService;
	@Autowired
	private ParameterJdbcDao parameterJdbcDao;
	@Autowired
	private ParameterEntryRepository parameterEntryRepository;
	@Autowired
	private FunctionArgumentService functionArgumentService;

	public MpServiceImpl() {
	}

	@Autowired
	public MpServiceImpl(ParameterRepository parameterRepository,
			ParameterMatrixDao matrixDao,
			ParamSearchService paramSearchService,
			FunctionRepository functionRepository)
	{
		this.parameterRepository = parameterRepository;
		this.matrixDao = matrixDao;
		this.paramSearchService = paramSearchService;
		this.functionRepository = functionRepository;
	}

	@Override
	public ParamValue get(String paramCode, ParamContext ctx) {
		// A Sandbox is cleared before each evaluation, so anything it collected earlier does not
		// mix with this run.
		if (ctx instanceof Sandbox) {
			((Sandbox) ctx).clear();
		}
		ParamValue value = null;
		try {
			value = paramService.get(paramCode, ctx);
		}
		catch (ParameterValueNotFoundException e) {
			log.trace("", e);
			log.debug("{}", e.getMessage());
		}
		// The warning is added only when the context is a Sandbox and every level value is
		// non-null. For example, level values ["A", null] give no warning, while ["A", "B"]
		// produce "Param [X] value not found for input levels: [A, B]".
		if (value == null && ctx instanceof Sandbox && notnull(ctx.getLevelValues())) {
			((Sandbox) ctx).getResult().addWarning("Param [%s] value not found for input levels: %s", paramCode, Arrays.toString(ctx.getLevelValues()));
		}
		return value;
	}

	/**
	 * Returns false for a null array or when any element is null. An empty array returns true.
	 */
	private boolean notnull(Object[] array) {
		if (array == null)
			return false;
		for (Object obj : array) {
			if (obj == null)
				return false;
		}
		return true;
	}

	@Override
	public ParamValue simulateParameter(String paramCode, Sandbox sandbox) {
		long t = 0;
		try {
			t = System.currentTimeMillis();
			// Not-found cases are already absorbed in get and come back as null. This catch
			// handles other failures by marking the result INVALID and returning an
			// EmptyParamValue rather than null.
			return get(paramCode, sandbox);
		}
		catch (Exception e) {
			log.error("simulateParameter exception", e);
			sandbox.getResult().setStatus(EvaluationStatus.INVALID);
			sandbox.getResult().addError(e);
			return new EmptyParamValue();
		}
		finally {
			// Runs on both success and failure, so the sandbox always gets an evaluation time.
			sandbox.getResult().setEvaluationTime(System.currentTimeMillis() - t);
		}
	}

	@Override
	public Object simulateFunctionInSession(String functionName, Sandbox sandbox, Collection<FunctionArgumentValueSource> argumentSources) {
		try {
			// The work session stays bound only while simulateFunction runs. It is unbound in
			// finally even if the simulation throws.
			WorkSession session = workSessionService.getWorkSession(false);
			SessionManager.bind(session);

			return simulateFunction(functionName, sandbox, argumentSources);
		}
		finally {
			SessionManager.unbind();
		}
	}

	@Override
	public Object simulateAttribute(HyperonDomainAttribute attr, Sandbox sandbox) {
		long t = 0;
		try {
			t = System.currentTimeMillis();
			// Evaluates the attribute against the sandbox and unwraps the value. On any exception
			// the result is marked INVALID and null is returned.
			return attr.getValue(sandbox).get();
		}
		catch (Exception e) {
			log.error("simulateAttribute exception", e);
			sandbox.getResult().setStatus(EvaluationStatus.INVALID);
			sandbox.getResult().addError(e);
			return null;
		}
		finally {
			sandbox.getResult().setEvaluationTime(System.currentTimeMillis() - t);
		}
	}

	@Override
	public Object simulateFunction(String functionName, Sandbox sandbox, Collection<FunctionArgumentValueSource> argumentSources) {

		long t = 0;
		try {
			// An unknown function name is turned into an MpException, which the RuntimeException
			// handler below records as an error on the sandbox.
			if (perspectiveProvider.getFunction(functionName) == null)
				throw new MpException("Function not exists");

			Object[] args = createFunctionArgs(functionName, argumentSources, sandbox);

			// The clock starts only after the arguments are built, so the recorded time covers
			// just the call itself.
			t = System.currentTimeMillis();

			return paramService.call(functionName, sandbox, args);
		}
		catch (RuntimeException e) {
			log.error("simulateFunction exception", e);
			sandbox.getResult().setStatus(EvaluationStatus.INVALID);
			sandbox.getResult().addError(e);
			return null;
		}
		finally {
			sandbox.getResult().setEvaluationTime(System.currentTimeMillis() - t);
		}

	}

	/**
	 * Arguments are built from the sources only when the function declares more than one argument.
	 * With one or zero declared arguments, an empty array is passed instead.
	 */
	private Object[] createFunctionArgs(String functionName, Collection<FunctionArgumentValueSource> argumentSources, Sandbox sandbox) {
		// create function parameter list

		if (RhinoFunctionDto.getArguments(perspectiveProvider.getFunction(functionName)).size() > 1) {
			return functionArgumentService.createFunctionArgs(functionName, argumentSources, sandbox).toArray();
		}
		else {
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
	}

	@Override
	public ParameterDto getParameterDefinition(int pid) {
		// Served from ParamCacheManager. getParameterDefinitionFromDB reads the repository
		// directly inside a read-only transaction.
		return paramCacheManager.get(pid);
	}

	@Override
	@Transactional(readOnly = true)
	public ParameterDto getParameterDefinitionFromDB(int pid) {
		Parameter param = parameterRepository.findOne(pid);
		return paramConverter.toDto(param);
	}

	@Override
	@Transactional(readOnly = true)
	public FunctionDto getFunctionDefinitionFromDB(int id) {

		Function f = functionRepository.findOne(id);

		// Returns null when no function has this id.
		if (f != null) {
			return functionConverter.toDto(f);
		}
		return null;
	}

	@Override
	public int count(int paramId, MatrixFilter filter) {
		// Id 0 returns 0 without touching the matrix DAO.
		if (paramId == 0)
			return 0;

		return matrixDao.count(paramId, filter, true);
	}

	@Override
	public List<ParameterEntryDto> find(int pid, MatrixFilter filter, PageRequest page) {
		// Entries come from the repository and are converted to DTOs. Then the cached definition
		// decides whether external cells must be resolved into those DTOs.
		List<ParameterEntry> result = parameterEntryRepository.find(pid, filter, page);

		List<ParameterEntryDto> dtos = entryConverter.toDto(result);

		ParameterDto def = getParameterDefinition(pid);
		if (def.hasExternalStorage()) {
			parameterJdbcDao.resolveExternalCells(def, dtos);
		}
		return dtos;
	}

	@Override
	public List<String> findDistinctLevelValues(String paramCode, String levelCode) {
		log.debug("enter findDistinctLevelValues, param={}, level={}", paramCode, levelCode);
		long t = System.currentTimeMillis();

		ParameterDto param = null;

		// The session is bound only while the parameter definition is looked up. Level values are
		// read afterwards, without it.
		try {
			WorkSession workSession = workSessionService.getWorkSession(false);
			SessionManager.bind(workSession);

			param = perspectiveProvider.getParameter(paramCode);
		}
		finally {
			SessionManager.unbind();
		}

		Integer levelNo = param.getLevelNo(levelCode);
		// A level code the parameter does not have gives an empty list, not an error.
		if (levelNo == null) {
			return Collections.emptyList();
		}

		// The key is the parameter id plus the level number, for example (17, 2). The first call
		// for a key queries the matrix DAO and stores the result, and later calls return the
		// cached list.
		QueryKey key = new QueryKey(param.getId(), levelNo);
		StringList values = queryCache.get(key);

		if (values == null) {
			values = new StringList(matrixDao.findLevelValues(param.getId(), levelNo));
			queryCache.put(key, values);
		}
		log.debug("leave findDistinctLevelValues, size={}, time={}", values.size(), (System.currentTimeMillis() - t));
		return values.getValue();
	}

	@Override
	public int countParameters(ParamFilter filter) {
		// Same bind-query-unbind pattern as the other search methods: the search service runs with
		// the current work session bound.
		try {
			WorkSession workSession = workSessionService.getWorkSession(false);
			SessionManager.bind(workSession);
			return paramSearchService.count(filter);
		}
		finally {
			SessionManager.unbind();
		}
	}

	@Override
	public List<ParameterDto> findParameters(ParamFilter filter, PageRequest page) {

		try {
			WorkSession workSession = workSessionService.getWorkSession(false);
			SessionManager.bind(workSession);
			return paramSearchService.find(filter, page);
		}
		finally {
			SessionManager.unbind();
		}
	}

	@Override
	public List<FunctionDto> findFunctions(FunctionFilter filter, PageRequest page) {
		try {
			SessionManager.bind(workSessionService.getWorkSession(false));
			return functionSearchService.find(filter, page);
		}
		finally {
			SessionManager.unbind();
		}
	}

	@Override
	public int countFunctions(FunctionFilter filter) {
		try {
			SessionManager.bind(workSessionService.getWorkSession(false));
			return functionSearchService.count(filter);
		}
		finally {
			SessionManager.unbind();
		}
	}

	@Override
	@Transactional
	public void truncateRows(int paramId, MatrixFilter filter) {
		matrixDao.truncate(paramId, filter);
	}

	@Override
	public void readRows(
			ParameterDto srcParam,
			ParameterEntryTransformer transformer,
			IntegerProgressListener.ProgressNotifier progressNotifier,
			IAfterReadRowsAction doAction)
	{
		parameterEntryRepository.readRows(srcParam, transformer, progressNotifier, doAction, false);
	}

	@Override
	public List<String> getInputLevels() {
		List<String> result = new ArrayList<>();
		// Reads every parameter in a single page of Integer.MAX_VALUE rows. For each input level
		// it adds the code, and also the property when it is non-empty. A level with code "age"
		// and property "insured.age" therefore adds both strings. Duplicates across parameters are
		// kept.
		for (ParameterDto dto : findParameters(new ParamFilter(), new PageRequest(0, Integer.MAX_VALUE))) {
			for (InputLevelDto level : dto.getInputLevels()) {
				result.add(level.getCode());
				if (StringUtils.isNotEmpty(level.getProperty())) {
					result.add(level.getProperty());
				}
			}
		}
		return result;
	}

	@Override
	public List<Integer> getFunctionToExport(FunctionFilter filter) {
		// findFunctions binds the work session itself, so this method needs no binding of its own.
		// Results are fetched in one unbounded page and reduced to their ids.
		return findFunctions(filter, new PageRequest(0, Integer.MAX_VALUE))
				.stream().map(FunctionDto::getId).collect(Collectors.toList());
	}

	@Override
	public List<Integer> getParamToExport(ParamFilter filter) {
		// Fetches all matching parameters in one page and keeps only their ids, in search order.
		return findParameters(filter, new PageRequest(0, Integer.MAX_VALUE))
				.stream().map(ParameterDto::getId).collect(Collectors.toList());
	}

	@Override
	public List<String> getFunctionCodesToExport(FunctionFilter filter) {
		List<String> result = new ArrayList<>();
		// Collects function codes in the order the search returns them.
		for(FunctionDto dto: findFunctions(filter, new PageRequest(0, Integer.MAX_VALUE))){
			result.add(dto.getCode());
		}
		return result;
	}

	@Override
	public List<String> getParamCodesToExport(ParamFilter filter) {
		List<String> result = new ArrayList<>();
		// Collects parameter codes in the order the search returns them.
		for(ParameterDto dto: findParameters(filter, new PageRequest(0, Integer.MAX_VALUE))){
			result.add(dto.getCode());
		}
		return result;
	}

	@Override
	public List<Integer> getMultiParamToExport(String regionCode, String selectedVersion, ParamFilter filter) {
		List<Integer> result = new ArrayList<>();
		try {
			WorkSession workSession = workSessionService.getWorkSession(false);
			SessionManager.bind(workSession);
			// Looks parameters up by region code and version instead of the paged search. The
			// session stays bound while the ids are collected.
			for(ParameterDto dto : paramSearchService.findAllByVersion(regionCode, selectedVersion, filter)){
				result.add(dto.getId());
			}
		} finally {
			SessionManager.unbind();
		}
		return result;
	}

	@Override
	public List<Integer> getMultiFunctionToExport(String regionCode, String version, FunctionFilter filter) {
		List<Integer> result = new ArrayList<>();
		try {
			WorkSession workSession = workSessionService.getWorkSession(false);
			SessionManager.bind(workSession);
			// The function counterpart of the versioned parameter lookup above, collecting ids
			// under a bound session.
			for(FunctionDto dto : functionSearchService.findAllByVersion(regionCode, version, filter)){
				result.add(dto.getId());
			}
		} finally {
			SessionManager.unbind();
		}
		return result;
	}

	/**
	 * Package-private, so code in the same package can replace the field-injected ParamService
	 * that get and simulateFunction call.
	 */
	void setParamService(ParamService paramService) {
		this.paramService = paramService;
	}
}
