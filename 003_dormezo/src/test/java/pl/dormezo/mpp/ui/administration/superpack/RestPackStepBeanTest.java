/*
 * Wraps domain step objects of a pack in RestPackStepBean, runs initStep on each, then reads the
 * profile code through getExportFilter.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

/**
 * A pack read by the REST download may leave out a domain step's optional filter: the step is still
 * built, with no profile taken from it.
 */
public class RestPackStepBeanTest {

    @Test
    public void domainStepsWithoutAFilterAreBuilt() {
        assertNull(init(new MppPack.MultiLoadDomain()).getExportFilter());
        assertNull(init(new MppPack.LoadDomain()).getExportFilter());

        MppPack.LoadDomain withFilter = new MppPack.LoadDomain();
        // The filter text holds profileCode=P1 inside braces, and the bean's export filter takes
        // P1 from it.
        withFilter.setFilter("{profileCode=P1}");
        assertEquals("P1", init(withFilter).getExportFilter());
    }

    private static RestPackStepBean init(Object step) {
        RestPackStepBean bean = new RestPackStepBean(step);
        // initStep runs straight after construction with the same step and a null second argument,
        // before the filter is read.
        bean.initStep(step, null);
        return bean;
    }
}
