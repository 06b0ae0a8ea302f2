/*
 * Bundles one single-parameter filter and one many-parameter filter. Either one stays null until
 * its setter is called.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

public class ParameterFilters {
    private SingleParameterFilter singleParameter;
    private ManyParamFunFilter manyParameters;

    public SingleParameterFilter getSingleParameter() {
        return singleParameter;
    }

    public void setSingleParameter(SingleParameterFilter singleParameter) {
        this.singleParameter = singleParameter;
    }

    public ManyParamFunFilter getManyParameters() {
        return manyParameters;
    }

    public void setManyParameters(ManyParamFunFilter manyParameters) {
        this.manyParameters = manyParameters;
    }
}
