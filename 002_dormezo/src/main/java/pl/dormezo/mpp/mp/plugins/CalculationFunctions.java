/*
 * Computes an OC premium as an engine plugin. It reads a formula parameter whose rows each give a
 * base premium and a list of table names, multiplies each base by the factor from every named
 * table, sums the rows and rounds to two decimals. MpService sits in a static field set by Spring
 * through the setter, so calculateOC works only after that injection.
 */
package pl.dormezo.mpp.mp.plugins;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.annotated.annotations.JavaPlugin;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.service.MpService;

@Component
public class CalculationFunctions {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String BASE_PREMIUM = "skladka_bazowa";
    private static final String TABLES = "tabele";
    private static final String FACTOR = "faktor";
    private static final String TABLE_PREFIX = "kalk.moto.OC.";
    private static final String OC_FORMULA_PARAMETER = TABLE_PREFIX + "formula";

    /**
     * Static, so every instance shares the one service the setter assigned.
     */
    private static MpService mp;

    @JavaPlugin("f.calc.calculateOC")
    public BigDecimal calculateOC(ParamContext ctx) {
        log.info("enter calculateOC v2-temp");

        long t = System.currentTimeMillis();

        // With no formula rows the result is 0.00.
        BigDecimal premium = BigDecimal.ZERO;

        ParamValue formula = mp.get(OC_FORMULA_PARAMETER, ctx);

        for (MultiValue row : formula.rows()) {

            BigDecimal v = row.getBigDecimal(BASE_PREMIUM);

            String[] tables = row.getStringArray(TABLES);
            for (String tab : tables) {
                // Example: table "a" reads parameter "kalk.moto.OC.a"; base 100 with factors 1.2
                // and 0.9 gives 108.
                BigDecimal factor = mp.get(TABLE_PREFIX + tab, ctx).getBigDecimal(FACTOR);
                log.debug("factor[{}] = {}", tab, factor);
                v = v.multiply(factor);
            }

            premium = premium.add(v);
        }

        // Example: rows 108 and 50.005 sum to 158.005, which rounds half up to 158.01.
        premium = premium.setScale(2, BigDecimal.ROUND_HALF_UP);

        log.debug("leave calculateOC, result={}, time={}", premium, System.currentTimeMillis() - t);

        return premium;
    }


    @Autowired
    public void setMpService(MpService mp) {
        CalculationFunctions.mp = mp;
    }
}
