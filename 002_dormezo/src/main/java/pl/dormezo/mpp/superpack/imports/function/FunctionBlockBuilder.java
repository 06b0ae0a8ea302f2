/*
 * Assembles function objects from two independent inputs, definition rows and body texts, which
 * may arrive in either order for the same function code. Each code gets one cached object, created
 * on first use. A body seen before its definition is parked and attached when the definition
 * builds the implementation, while a body seen afterwards is written straight into the existing
 * implementation. Definitions resolve their region, active region version and categories against
 * lookup maps built once in the constructor, and callers read the finished results with
 * getFunction.
 */
package pl.dormezo.mpp.superpack.imports.function;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

class FunctionBlockBuilder {
    private static Logger log = LoggerFactory.getLogger(FunctionBlockBuilder.class);

    /**
     * Holds bodies received while the cached function has no code yet; getBody reads them when the
     * definition arrives.
     */
    private TemporaryBodyHolder temporaryBodyHolder;
    private CategoryCSVExtractor categoryExtractor;
    /**
     * One mutable object per function code, shared by addDefinition and addBody so that both fill
     * the same instance.
     */
    private Map<String, FunctionDto> codeToFunctionMapping;
    private Map<String, RegionDto> codeToRegionMapping = new HashMap<>();
    private Map<String, RegionVersionDto> regionCodeToActiveVersionMapping;


    /**
     * Where a code repeats, later entries overwrite earlier ones in each lookup map, so the last
     * region or active version for a region code wins.
     */
    FunctionBlockBuilder(Collection<RegionDto> allRegions,
                         Collection<RegionVersionDto> activeVersions,
                         Collection<CategoryDto> activeCategories) {

        for (RegionDto region : allRegions) {
            codeToRegionMapping.put(region.getCode(), region);
        }
        regionCodeToActiveVersionMapping = new HashMap<>();
        for (RegionVersionDto activeVersion : activeVersions) {
            regionCodeToActiveVersionMapping.put(activeVersion.getRegionCode(), activeVersion);
        }

        codeToFunctionMapping = new HashMap<>();
        temporaryBodyHolder = new TemporaryBodyHolder();

        categoryExtractor = new CategoryCSVExtractor(getActiveCategories(activeCategories));
    }

    private Map<String, CategoryDto> getActiveCategories(Collection<CategoryDto> activeCategories) {
        Map<String, CategoryDto> nameToActiveCategoryMapping = new HashMap<>();
        for (CategoryDto category : activeCategories) {
            nameToActiveCategoryMapping.put(category.getName(), category);
        }
        return nameToActiveCategoryMapping;
    }

    /**
     * Creates and caches an empty object on first request, so it never returns null. Calling
     * addBody for an undefined code therefore also leaves an entry that getFunction will return.
     */
    private FunctionDto getFunctionFromLocalCache(String code) {
        if (!codeToFunctionMapping.containsKey(code)) {
            codeToFunctionMapping.put(code, new FunctionDto());
        }
        return codeToFunctionMapping.get(code);
    }

    void addDefinition(FunctionDefinitionWrapper definitionWrapper) {
        log.debug("adding function definition:{}", definitionWrapper);

        // A repeated code reuses and updates the cached object rather than creating a second one.
        FunctionDto function = getFunctionFromLocalCache(definitionWrapper.getCode());
        function.setName(definitionWrapper.getCode());
        function.setType(definitionWrapper.getType());

        String regionCode = definitionWrapper.getRegion();
        // A null or empty region leaves both region and region version unset.
        if (StringUtils.isNotEmpty(regionCode)) {
            RegionDto region = codeToRegionMapping.get(regionCode);
            if (region == null) {//unknown region, so a dummy object carrying only the code is used
                function.setRegion(createNotExistingRegion(regionCode));
            } else {
                function.setRegion(region);
                function.setRegionVersion(regionCodeToActiveVersionMapping.get(regionCode));
            }
        }

        // Category names that are not among the active categories are skipped silently.
        for (CategoryDto category : categoryExtractor.extractExistingCategories(definitionWrapper.getCategories())) {
            function.addCategory(category);
        }

        // The implementation is rebuilt on each call, and any body already parked for the code is
        // copied into it here.
        function.setImpl(getBody(function.getCode(), function.getType(), definitionWrapper.getArgumentsSignatureList()));
    }

    private RegionDto createNotExistingRegion(String regionCode) {
        RegionDto dummyRegion = new RegionDto();
        dummyRegion.setCode(regionCode);
        return dummyRegion;
    }

    /**
     * Chooses the implementation class by comparing the type text with the RHINO and GROOVY
     * constants. A null or any other type yields null, so the function has no implementation and
     * later bodies for it are only logged.
     */
    private FunctionImplDto getBody(String functionCode, String functionType, String functionArguments) {
        if (StringUtils.equals(FunctionType.RHINO.toString(), functionType)) {
            RhinoFunctionDto rhinoFunction = new RhinoFunctionDto();
            rhinoFunction.setArguments(functionArguments);
            if (temporaryBodyHolder.containsBody(functionCode)) {
                log.debug("adding rhino body to function:{}", functionCode);
                rhinoFunction.setBody(temporaryBodyHolder.getBody(functionCode));
            }
            return rhinoFunction;
        } else if (StringUtils.equals(FunctionType.GROOVY.toString(), functionType)) {
            GroovyFunctionDto groovyFunction = new GroovyFunctionDto();
            groovyFunction.setArguments(functionArguments);
            if (temporaryBodyHolder.containsBody(functionCode)) {
                log.debug("adding groovy body to function:{}", functionCode);
                groovyFunction.setBody(temporaryBodyHolder.getBody(functionCode));
            }
            return groovyFunction;
        } else {
            log.debug("unknown function type:{}", functionType);
            return null;
        }
    }

    /**
     * Decides by whether the cached function has a code yet: with none, the body is parked for
     * addDefinition; with one, it is set on the implementation built for its type. The cast relies
     * on addDefinition having created the implementation class that matches that same type.
     */
    void addBody(String functionCode, String body) {
        FunctionDto function = getFunctionFromLocalCache(functionCode);
        if (function.getCode() == null) {
            temporaryBodyHolder.addBody(functionCode, body);
        } else {
            String type = function.getType();
            if (StringUtils.equals(FunctionType.RHINO.toString(), type)) {
                ((RhinoFunctionDto) function.getImpl()).setBody(body);
            } else if (StringUtils.equals(FunctionType.GROOVY.toString(), type)) {
                ((GroovyFunctionDto) function.getImpl()).setBody(body);
            } else {
                log.debug("unknown function type:{}", type);
            }
        }
    }

    /**
     * Returns null only when the code was never passed to addDefinition or addBody.
     */
    FunctionDto getFunction(String functionCode) {
        return codeToFunctionMapping.get(functionCode);
    }

    /**
     * Raw text of one definition row: categories is an unparsed CSV string, and region is a code
     * that is looked up later.
     */
    static class FunctionDefinitionWrapper {
        private String code;
        private String type;
        private String region;
        private String categories;
        private String argumentsSignatureList;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getArgumentsSignatureList() {
            return argumentsSignatureList;
        }

        public void setArgumentsSignatureList(String argumentsSignatureList) {
            this.argumentsSignatureList = argumentsSignatureList;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getCategories() {
            return categories;
        }

        public void setCategories(String categories) {
            this.categories = categories;
        }

        @Override
        public String toString() {
            return "FunctionDefinitionWrapper{" +
                    "code='" + code + '\'' +
                    ", type='" + type + '\'' +
                    ", region='" + region + '\'' +
                    ", categories='" + categories + '\'' +
                    ", argumentsSignatureList='" + argumentsSignatureList + '\'' +
                    '}';
        }
    }

    /**
     * A second body for the same code replaces the first, and entries are kept after they are
     * read.
     */
    private class TemporaryBodyHolder {
        private Map<String, String> functionCodeToBodyMapping = new HashMap<>();

        void addBody(String functionCode, String body) {
            functionCodeToBodyMapping.put(functionCode, body);
        }

        String getBody(String functionCode) {
            return functionCodeToBodyMapping.get(functionCode);
        }

        boolean containsBody(String functionCode) {
            return functionCodeToBodyMapping.containsKey(functionCode);
        }
    }
}
