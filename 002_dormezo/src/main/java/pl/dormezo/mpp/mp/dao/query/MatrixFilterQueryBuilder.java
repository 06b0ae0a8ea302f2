package pl.dormezo.mpp.mp.dao.query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;

@Component
public class MatrixFilterQueryBuilder extends AbstractMatrixQueryHelper {

    /**
     * Build matrix query sql like based on given filter bean.
     *
     * NOTE: use jpa binder to get full benefit of building query
     *       because it allows to abstract argument naming
     *
     * @param filter        matrix filter bean
     * @param likeSearch    whether to use like or eq search
     *
     * @return sql condition
     */

    public String applyFilter(MatrixFilter filter, boolean likeSearch) {
        // Without a binder, conditions use positional '?' arguments. The caller must then bind the
        // non-blank normal filter values in level order, followed by the joined varargs.
        return applyFilter(filter, null, null, likeSearch);
    }

    /**
     * Build matrix query sql like based on given filter bean.
     *
     * @param filter        matrix filter bean
     * @param tableAlias    entity table alias
     * @param binder        jpa binder
     * @param likeSearch    whether to use like or eq search
     *
     * @return sql condition
     */
    public String applyFilter(MatrixFilter filter, String tableAlias, JpaBinder binder, boolean likeSearch) {

        StringBuilder sb = new StringBuilder();

        // Normal level conditions come before the vararg condition. With positional arguments,
        // this order fixes the binding order.
        if (filter.hasNormalFilters()) {
            sb.append(resolveNormalFilter(filter.getNormalFilters(), tableAlias, binder, likeSearch));
        }

        if (!filter.isAllVarargBlank()) {
            sb.append(resolveVarargFilter(filter.getVarargsFilterJoinedValues(), tableAlias, binder));
        }

        return sb.toString();
    }

    private String resolveNormalFilter(String[] normalFilter, String tableAlias, JpaBinder binder, boolean likeSearch) {

        StringBuilder sb = new StringBuilder();

        // Array position k maps to level k+1. Blank values are skipped, so level numbers can have
        // gaps while each placeholder stays named after its own level.
        for (int k = 0; k < normalFilter.length; k++) {

            String levelValue = normalFilter[k];

            if (StringUtils.isNotBlank(levelValue)) {
             sb.append(resolveLevel(levelValue, k + 1, tableAlias, binder, likeSearch));
            }
        }

        return sb.toString();
    }

    /**
     * Varargs are always matched with like, whatever likeSearch is set to.
     */
    private String resolveVarargFilter(String joinedVarargsFilter, String tableAlias, JpaBinder binder) {

        boolean withBinder = binder != null;
        if (withBinder) {
            binder.setLike("vararg", joinedVarargsFilter);
        }
        // level 8 holds the vararg values
        return buildLevelConditionLike(
                8,
                tableAlias,
                withBinder);
    }

    /**
     * Builds the argument part of a level condition, named when a binder is used,
     * positional otherwise.
     *
     * @param levelNo       index of level
     * @param withBinder    whether or not to build query with binders
     * @return sql argument condition part
     */
    @Override
    String buildLevelColumnArgumentPart(int levelNo, boolean withBinder) {

        // Produces the same placeholders as the inherited version.
        StringBuilder sb = new StringBuilder();

        sb.append("upper(");

        if (withBinder) {
            if (levelNo == 8) {
                sb.append(":vararg");
            } else {
                sb.append(":level").append(levelNo);
            }
        } else {
            sb.append("?");
        }

        sb.append(')');

        return sb.toString();
    }

}
