package pl.dormezo.mpp.mp.dao.query;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.dao.util.binder.Binder;

/**
 * Build matrix query example:
 *
 * select  pe.id, pe.level1, pe.level2, pe.level3, pe.level4, pe.level5, pe.level6, pe.level7, pe.level8
 * from @parameterEntry pe
 * where pe.parameter_id = 1000
 *      and upper(pe.level1) like upper(?) //one condition per filtered level
 *      and upper(pe.level8) like upper(?) //vararg condition
 */

abstract class AbstractMatrixQueryHelper {
    /**
     * Build sql condition for a single level and set its binding
     *
     * @param levelValue    value of level
     * @param index         index of level
     * @param tableAlias    alias of table name
     * @param binder        binder to set value on, or null to use positional arguments
     * @param likeSearch    whether to use like or eq in building query
     *
     * @return sql condition
     */
    String resolveLevel(String levelValue, int index, String tableAlias, Binder binder, boolean likeSearch) {

        // A null binder means positional '?' arguments. In that case nothing is bound here, and
        // the caller must supply levelValue in placeholder order.
        boolean withBinder = binder != null;
        if (withBinder) {
            setBinding(levelValue, index, binder, likeSearch);
        }

        return (likeSearch) ? buildLevelConditionLike(index, tableAlias, withBinder) :
                buildLevelConditionEqual(index, tableAlias, withBinder);
    }

    String buildLevelConditionLike(int levelNo, String tableAlias, boolean withBinder) {
        return buildLevelConditionLike(levelNo, tableAlias, withBinder, false);
    }

    /**
     * With nullValue set, the condition is 'is null' and no placeholder is emitted, so nothing may
     * be bound for that level.
     */
    String buildLevelConditionLike(int levelNo, String tableAlias, boolean withBinder, boolean nullValue) {
        StringBuilder sb = new StringBuilder();

        sb.append(" and ");
        sb.append(buildLevelColumnPart(levelNo, tableAlias));

        if (nullValue) {
            sb.append(isNullStatement());
        } else {
            sb.append(" like ");
            sb.append(buildLevelColumnArgumentPart(levelNo, withBinder));
        }

        return sb.toString();
    }

    String buildLevelConditionEqual(int levelNo, String tableAlias, boolean withBinder) {
        return buildLevelConditionEqual(levelNo, tableAlias, withBinder, false);
    }

    String buildLevelConditionEqual(int levelNo, String tableAlias, boolean withBinder, boolean nullValue) {
        StringBuilder sb = new StringBuilder();

        sb.append(" and ");
        sb.append(buildLevelColumnPart(levelNo, tableAlias));

        if (nullValue) {
            sb.append(isNullStatement());
        } else {
            sb.append(" = ");
            sb.append(buildLevelColumnArgumentPart(levelNo, withBinder));
        }

        return sb.toString();
    }

    /**
     * Example: level 3 with alias pe gives upper(pe.level3). With a null or empty alias it gives
     * upper(level3).
     */
    String buildLevelColumnPart(int levelNo, String tableAlias) {
        final StringBuilder sb = new StringBuilder();

        sb.append("upper(");

        if (!StringUtils.isEmpty(tableAlias)) {
            sb.append(tableAlias).append('.');
        }

        sb.append("level").append(levelNo).append(')');

        return sb.toString();
    }

    /**
     * Example: level 3 gives upper(:level3) with a binder and upper(?) without one. With a binder,
     * level 8 becomes upper(:vararg).
     */
    String buildLevelColumnArgumentPart(int levelNo, boolean withBinder) {

        final StringBuilder sb = new StringBuilder();

        sb.append("upper(");

        if (withBinder) {

            // level 8 holds the vararg values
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

    private String isNullStatement() {
        return " is null";
    }

    /**
     * Binds under 'level' plus the index, which matches the :levelN placeholder for levels 1 to 7.
     * The level 8 placeholder is :vararg, which setVarargBinding binds.
     */
    void setBinding(String levelValue, int index, Binder binder, boolean likeSearch) {
        if (likeSearch) {
            binder.setLike("level" + index, levelValue);
        } else {
            binder.set("level" + index, levelValue);
        }
    }

    /**
     * Binds the name used by the level 8 :vararg placeholder.
     */
    void setVarargBinding(String varargValues, Binder binder) {
        binder.set("vararg", varargValues);
    }
}
