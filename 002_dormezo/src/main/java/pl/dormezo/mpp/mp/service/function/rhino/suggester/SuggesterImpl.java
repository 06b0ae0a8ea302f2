/*
 * Spring service that picks completion suggestions for script text according to the typed prefix.
 * A blank prefix yields built-in root variables plus the function's own argument names. An exact
 * "name." prefix returns member lists computed once in the static block. Prefixes for mpp/hyperon
 * get or call, or ctx.get, followed by an opening parenthesis, return parameter codes, function
 * codes or sandbox attribute paths fetched from MpService or SandboxTypesDefinitionService. A
 * trailing quote falls back to parameters plus functions. The constructor initializes
 * SuggestionProvider, through which localized entries resolve their descriptions.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.EngineUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.mp.simulation.life.invest.api.RhinoSimulationLife;
import pl.dormezo.hyperon.runtime.constants.FunctionCode;
import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.function.log.Logger;
import pl.dormezo.hyperon.runtime.rhino.RhinoDate;
import pl.dormezo.hyperon.runtime.rhino.RhinoDomain;
import pl.dormezo.hyperon.runtime.rhino.RhinoHyperon;
import pl.dormezo.hyperon.runtime.rhino.RhinoMath;
import pl.dormezo.hyperon.runtime.rhino.RhinoStr;
import pl.dormezo.hyperon.runtime.rhino.RhinoType;
import pl.dormezo.hyperon.runtime.rhino.RhinoUtil;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;

@Service
public class SuggesterImpl implements Suggester {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(SuggesterImpl.class);

    /**
     * Bundle base names and template path handed to SuggestionProvider.initialize in the
     * constructor.
     */
    private static final String SUGGESTIONS_BUNDLE_NAME = "pl.dormezo.mpp.core.suggestions";
    private static final String SUGGESTIONS_DEPRECATED_BUNDLE_NAME = "pl.dormezo.mpp.core.suggestionsDeprecated";
    private static final String TEMPLATE_RESOURCE_FILENAME = "pl/dormezo/mpp/core/suggestionTemplate.ftl";

    private MpService service;
    private SandboxTypesDefinitionService sandboxService;


    @Autowired
    public SuggesterImpl(MpService service, SandboxTypesDefinitionService sandboxService) {
        this.service = service;
        this.sandboxService = sandboxService;
        // Sets up the provider that RhinoLocalizedSuggestion.getDescription queries for message
        // text.
        SuggestionProvider.initialize(TEMPLATE_RESOURCE_FILENAME, SUGGESTIONS_BUNDLE_NAME, SUGGESTIONS_DEPRECATED_BUNDLE_NAME);
    }

    /**
     * Shared immutable empty list returned when no rule matches the prefix.
     */
    private static final List<RhinoSuggestion> NO_SUGGESTIONS = Collections.emptyList();

    /**
     * Root names offered on a blank prefix. Each entry uses the code as both display and value,
     * with a message key as its description. The list is fixed-size, so getLocalVariables copies
     * it before adding arguments.
     */
    private static final List<RhinoSuggestion> STANDARD_VARIABLES = Arrays.asList(
            sugg("ctx", SuggestionMode.APPEND, "suggester.root.ctx"),
            sugg(FunctionCode.MPP.code(), SuggestionMode.APPEND, "suggester.root.mpp"),
            sugg(FunctionCode.HYPERON.code(), SuggestionMode.APPEND, "suggester.root.hyperon"),
            sugg(FunctionCode.LOG.code(), SuggestionMode.APPEND, "suggester.root.log"),
            sugg(FunctionCode.DATE.code(), SuggestionMode.APPEND, "suggester.root.date"),
            sugg(FunctionCode.MATH.code(), SuggestionMode.APPEND, "suggester.root.math"),
            sugg(FunctionCode.STR.code(), SuggestionMode.APPEND, "suggester.root.str"),
            sugg(FunctionCode.UTIL.code(), SuggestionMode.APPEND, "suggester.root.util"),
            sugg(FunctionCode.TYPE.code(), SuggestionMode.APPEND, "suggester.root.type"),
            sugg(FunctionCode.DOMAIN.code(), SuggestionMode.APPEND, "suggester.root.domain")
    );

    /**
     * Keys include the trailing dot and are matched exactly, so "str." hits but "str.su" does not.
     * The map is filled once at class load, and its lists are returned directly to every caller.
     */
    private static final Map<String, List<RhinoSuggestion>> VARIABLE_MAP = new HashMap<>();

    static {
        // Each descriptor is built only from its class, with no manual suggestion list.
        RhinoDescriptor ctxDescriptor = new RhinoDescriptor(HyperonContext.class);
        RhinoDescriptor hyperonDescriptor = new RhinoDescriptor(RhinoHyperon.class);
        RhinoDescriptor logDescriptor = new RhinoDescriptor(Logger.class);
        RhinoDescriptor dateDescriptor = new RhinoDescriptor(RhinoDate.class);
        RhinoDescriptor mathDescriptor = new RhinoDescriptor(RhinoMath.class);
        RhinoDescriptor strDescriptor = new RhinoDescriptor(RhinoStr.class);
        RhinoDescriptor utilDescriptor = new RhinoDescriptor(RhinoUtil.class);
        RhinoDescriptor typeDescriptor = new RhinoDescriptor(RhinoType.class);
        RhinoDescriptor lifeDescriptor = new RhinoDescriptor(RhinoSimulationLife.class);
        RhinoDescriptor domainDescriptor = new RhinoDescriptor(RhinoDomain.class);

        VARIABLE_MAP.put("ctx.", ctxDescriptor.getSuggestions());
        // "mpp." and "hyperon." both list RhinoHyperon members, as two separately sorted copies.
        VARIABLE_MAP.put("mpp.", hyperonDescriptor.getSuggestions());
        VARIABLE_MAP.put("hyperon.", hyperonDescriptor.getSuggestions());
        VARIABLE_MAP.put("log.", logDescriptor.getSuggestions());
        VARIABLE_MAP.put("date.", dateDescriptor.getSuggestions());
        VARIABLE_MAP.put("math.", mathDescriptor.getSuggestions());
        VARIABLE_MAP.put("str.", strDescriptor.getSuggestions());
        VARIABLE_MAP.put("util.", utilDescriptor.getSuggestions());
        VARIABLE_MAP.put("type.", typeDescriptor.getSuggestions());
        // "life." has a member list but no matching root entry in STANDARD_VARIABLES.
        VARIABLE_MAP.put("life.", lifeDescriptor.getSuggestions());
        VARIABLE_MAP.put("domain.", domainDescriptor.getSuggestions());
    }

    @Override
    public List<RhinoSuggestion> getSuggestions(String prefix, String args, String body) {
        log.debug("enter getSuggestions, prefix={}, args={}", prefix, args);

        long t = System.currentTimeMillis();
        try {
            // isBlank covers null, empty and whitespace-only prefixes.
            if (StringUtils.isBlank(prefix)) {
                return getLocalVariables(args);
            }
            // Returns the cached list itself, shared with all other callers.
            if (VARIABLE_MAP.containsKey(prefix)) {
                return VARIABLE_MAP.get(prefix);
            }
            // The quote-or-paren suffix chooses the mode. For example, "mpp.get(" gives parameter
            // codes in QUOTATION mode, and "mpp.get('" gives them in APPEND mode because the quote
            // is already typed. A matching family with any other ending falls through to the later
            // checks.
            if (isParameterSuggestion(prefix)) {
                if (prefix.endsWith("('")) {
                    return getParamSuggestions(true);
                }
                if (prefix.endsWith("(")) {
                    return getParamSuggestions(false);
                }
            }
            if (isFunctionSuggestion(prefix)) {
                if (prefix.endsWith("('")) {
                    return getFunctionSuggestions(true);
                }
                if (prefix.endsWith("(")) {
                    return getFunctionSuggestions(false);
                }
            }
            if (isContextSuggestion(prefix)) {
                if (prefix.endsWith("('")) {
                    return getSandboxSuggestions(true);
                }
                if (prefix.endsWith("(")) {
                    return getSandboxSuggestions(false);
                }
            }
            // Any other prefix ending in a quote, for example "x = '", offers both parameter and
            // function codes in APPEND mode.
            if (prefix.endsWith("'")) {
                return getParFunSuggestions(true);
            }
            return NO_SUGGESTIONS;
        } finally {
            // Runs on every exit path, including thrown exceptions, so each call logs its elapsed
            // time.
            log.debug("leave getSuggestions, time={}", (System.currentTimeMillis() - t));
        }
    }

    /**
     * Plain startsWith, so any method name beginning with "get" on ctx qualifies, for example
     * "ctx.getAttr(".
     */
    private boolean isContextSuggestion(String prefix) {
        return prefix.startsWith("ctx.get");
    }

    /**
     * Matches any mpp or hyperon method starting with "call".
     */
    private boolean isFunctionSuggestion(String prefix) {
        return prefix.startsWith("mpp.call") || prefix.startsWith("hyperon.call");
    }

    /**
     * Matches any mpp or hyperon method starting with "get", so "mpp.getNumber(" also counts as a
     * parameter call.
     */
    private boolean isParameterSuggestion(String prefix) {
        return prefix.startsWith("mpp.get") || prefix.startsWith("hyperon.get");
    }

    /**
     * Each parameter code becomes display, value and description at once, with single-quote
     * decorators. QUOTATION is used when no quote has been typed yet.
     */
    private List<RhinoSuggestion> getParamSuggestions(boolean afterQuotationMark) {
        log.debug("getParamSuggestions, after={}", afterQuotationMark);
        //find all parameters
        SuggestionMode mode = afterQuotationMark ? SuggestionMode.APPEND : SuggestionMode.QUOTATION;

        // Only the first page of up to 1000 parameters is read; any beyond that are not offered.
        List<ParameterDto> all = service.findParameters(new ParamFilter(), new PageRequest(0, 1000));
        List<RhinoSuggestion> suggestions = new ArrayList<>(all.size());

        for (ParameterDto p : all) {
            suggestions.add(new RhinoSuggestion(p.getCode(), p.getCode(), p.getCode(), mode, "'", "'"));
        }

        return suggestions;
    }

    private List<RhinoSuggestion> getFunctionSuggestions(boolean afterQuotationMark) {
        log.debug("getFunctionSuggestions, after={}", afterQuotationMark);
        //find all functions
        SuggestionMode mode = afterQuotationMark ? SuggestionMode.APPEND : SuggestionMode.QUOTATION;
        // Same 1000-entry first-page limit as parameters.
        List<FunctionDto> all = service.findFunctions(new FunctionFilter(), new PageRequest(0, 1000));
        List<RhinoSuggestion> suggestions = new ArrayList<>(all.size());

        for (FunctionDto p : all) {
            suggestions.add(new RhinoSuggestion(p.getCode(), p.getCode(), p.getCode(), mode, "'", "'"));
        }

        return suggestions;
    }

    private List<RhinoSuggestion> getSandboxSuggestions(boolean afterQuotationMark) {
        log.debug("getSandboxSuggestions, after={}", afterQuotationMark);
        //find all attribute paths
        SuggestionMode mode = afterQuotationMark ? SuggestionMode.APPEND : SuggestionMode.QUOTATION;
        // Attribute paths are fetched without paging, so every path returned by the service
        // becomes an entry.
        List<String> paths = sandboxService.getFullPathForAllAttributes();
        List<RhinoSuggestion> suggestions = new ArrayList<>(paths.size());

        for (String path : paths) {
            suggestions.add(new RhinoSuggestion(path, path, path,
                    mode, "'", "'"));
        }

        return suggestions;
    }

    /**
     * Relies on getParamSuggestions returning a growable ArrayList. Parameters come first, then
     * functions, and a code present in both appears twice.
     */
    private List<RhinoSuggestion> getParFunSuggestions(boolean afterQuatationMark) {
        List<RhinoSuggestion> list = getParamSuggestions(afterQuatationMark);
        list.addAll(getFunctionSuggestions(afterQuatationMark));
        return list;
    }

    /**
     * Builds a localized entry whose display text also serves as its value.
     */
    private static RhinoSuggestion sugg(String display, SuggestionMode mode, String descKey) {
        return new RhinoLocalizedSuggestion(display, display, descKey, mode);
    }

    /**
     * Null or exactly "ctx" returns the shared standard list unchanged. Otherwise the argument
     * names are split on commas, trimmed and appended, with "ctx" skipped. For example, "ctx,
     * premium ,age" yields the standard names plus "premium" and "age".
     */
    private List<RhinoSuggestion> getLocalVariables(String argsText) {
        if (argsText == null || argsText.equals("ctx")) {
            return STANDARD_VARIABLES;
        }

        String[] args = EngineUtil.split(argsText, ',');
        // Sized for the standard names plus every split argument.
        List<RhinoSuggestion> list = new ArrayList<>(STANDARD_VARIABLES.size() + args.length);
        list.addAll(STANDARD_VARIABLES);

        for (String arg : args) {
            arg = arg.trim();
            if (!arg.equals("ctx")) {
                list.add(sugg(arg, SuggestionMode.APPEND, "suggester.functionArgument"));
            }
        }

        return list;
    }
}
