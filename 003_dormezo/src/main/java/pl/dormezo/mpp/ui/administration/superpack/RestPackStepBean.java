/*
 * Builds a pack step that, after the base initialisation, turns the filter text stored in a pack
 * XML step into exportFilter. Domain and sandbox steps keep only the value part of the text.
 * Function and parameter steps are deserialised through FilterSerializator into a FunctionFilter
 * or ParamFilter. Multi-load variants first cut out the part wrapped in braces.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.dao.filter.AbstractFilter;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;

public class RestPackStepBean extends BasicPackStepBean {

    public RestPackStepBean(Object object) {
        super(object);
    }

    public void initStep(Object step, FilterSerializator serializator) {
        // The base initialisation runs before the filter is read from the same step object.
        super.initStep(step);
        initFilterValue(step, serializator);
    }

    private void initFilterValue(Object step, FilterSerializator filterSerializator) {
        if (step == null) {
            return;
        }
        // The step is cast to the pack class that matches the step name. A name not listed here
        // leaves exportFilter unchanged.
        switch (name) {
            case "LoadDomain":
                String filter = ((MppPack.LoadDomain) step).getFilter();
                setProfile(filter);
                break;
            case "LoadSandbox":
                filter = ((MppPack.LoadSandbox) step).getFilter();
                setProfile(filter);
                break;
            case "LoadFunctions":
                filter = ((MppPack.LoadFunctions) step).getFilter();
                setFunctionFilter(filterSerializator, filter);
                break;
            case "DeleteFunctions":
                filter = ((MppPack.DeleteFunctions) step).getFilter();
                setFunctionFilter(filterSerializator, filter);
                break;
            case "LoadParams":
                filter = ((MppPack.LoadParams) step).getFilter();
                setParamFilter(filterSerializator, filter);
                break;
            case "DeleteParams":
                filter = ((MppPack.DeleteParams) step).getFilter();
                setParamFilter(filterSerializator, filter);
                break;
            case "MultiLoadDomain":
                filter = ((MppPack.MultiLoadDomain) step).getFilter();
                // Only the text between the first '{' and the next '}' is used, then whatever
                // follows its first '='. For example "x{k=AB}" gives "k=AB" and then "AB". Without
                // '=', indexOf returns -1, so the whole inner text is kept. Without braces,
                // exportFilter is left unchanged.
                filter = StringUtils.substringBetween(filter, "{", "}");
                if (filter != null) {
                    exportFilter = filter.substring(filter.indexOf('=') + 1);
                }
                break;
            case "MultiLoadFunctions":
                String stringFilter = getSubstringBetweenBrackets(((MppPack.MultiLoadFunctions) step).getFilter());
                setFunctionFilter(filterSerializator, stringFilter);
                break;
            case "MultiLoadParams":
                stringFilter = getSubstringBetweenBrackets(((MppPack.MultiLoadParams) step).getFilter());
                setParamFilter(filterSerializator, stringFilter);
                break;
        }
    }

    /**
     * Unlike the MultiLoadDomain case, the result keeps the braces, running from the first '{' to
     * the last '}'. For example "a{b}c" gives "{b}". The result is null when either brace is
     * missing or the text is null.
     */
    private String getSubstringBetweenBrackets(String text) {
        if (text != null) {
            int start = text.indexOf('{');
            if (start != -1) {
                int end = text.lastIndexOf('}');
                if (end != -1) {
                    return text.substring(start, (end + 1 > text.length() ? end : end + 1));
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private void setParamFilter(FilterSerializator filterSerializator, String stringFilter) {
        ParamFilter filter = new ParamFilter();
        // A blank or null filter still replaces exportFilter, but with an empty ParamFilter.
        if (StringUtils.isNotBlank(stringFilter)) {
            ManyParamFunFilter multiFunc = filterSerializator.deserializeParam(stringFilter).getManyParameters();
            filter = new ParamFilter(multiFunc.getParameterName());
            setCommonData(filter, multiFunc);
            // Level codes apply only to parameter filters. The shared code, category, operator and
            // region-version lists are set by setCommonData.
            filter.setMinusLevelCodes(new ArrayList<>(multiFunc.getExcludedLevels()));
            filter.setPlusLevelCodes(new ArrayList<>(multiFunc.getIncludedLevels()));
        }
        exportFilter = filter;
    }

    private void setFunctionFilter(FilterSerializator filterSerializator, String stringFilter) {
        FunctionFilter filter = new FunctionFilter();
        // A blank or null filter still replaces exportFilter, but with an empty FunctionFilter.
        if (StringUtils.isNotBlank(stringFilter)) {
            ManyParamFunFilter multiFunc = filterSerializator.deserializeFun(stringFilter).getManyFunctions();
            filter = new FunctionFilter(multiFunc.getParameterName());
            setCommonData(filter, multiFunc);
        }
        exportFilter = filter;
    }

    private void setCommonData(AbstractFilter filter, ManyParamFunFilter multiFunc) {
        // Each included or excluded list from the deserialised filter is copied into a new
        // ArrayList before it is set on the export filter.
        filter.setPlusCodes(new ArrayList<>(multiFunc.getIncludedCodes()));
        filter.setMinusCategories(new ArrayList<>(multiFunc.getExcludedCategories()));
        filter.setPlusCategories(new ArrayList<>(multiFunc.getIncludedCategories()));
        filter.setMinusOperator(new ArrayList<>(multiFunc.getExcludedOperators()));
        filter.setPlusOperator(new ArrayList<>(multiFunc.getIncludedOperators()));
        filter.setMinusRegionVersions(new ArrayList<>(multiFunc.getExcludedRegVersions()));
        filter.setPlusRegionVersions(new ArrayList<>(multiFunc.getIncludedRegVersions()));
    }

    /**
     * Keeps what lies between the first '=' and the final character. For example "k=A1;" gives
     * "A1". A missing or empty filter leaves exportFilter unchanged.
     */
    private void setProfile(String filter) {
        if (StringUtils.isNotEmpty(filter)) {
            exportFilter = filter.substring(filter.indexOf('=') + 1, filter.length() - 1);
        }
    }

}
