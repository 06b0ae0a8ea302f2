/*
 * Enumerates permission codes, grouped into common rights and user-management rights; most come as
 * read and write pairs ending in _R and _W.
 */
package pl.dormezo.mpp.domain;

public enum SystemRights {

    //region Common

    MPP_ACCESS,
    SYSTEM_CONFIG_ACCESS,
    SYSTEM_CONFIG_EXPORT,

    PAR_R,
    PAR_W,

    /**
     * The trailing underscore marks a prefix, so the right is compared only after an id is
     * appended to its name.
     */
    PAR_R_CAT_,        // plus cat id (prod or gw_schemain)
    PAR_W_CAT_,

    PAR_R_ALL,
    PAR_W_ALL,

    INTEGR_ACCESS,

    PROD_R_ALL,
    PROD_W_ALL,

    DISCOUNT_R,
    DISCOUNT_W,

    ICONREPO_R,
    ICONREPO_W,

    CONF_PARAMS_R,
    CONF_PARAMS_W,

    EMERG_REGION_VERSION_ROLLBACK,
    DOMAIN_CONVERSION_FROM_1_3_ALLWAYS_ON,

    // User management

    SYSCONFIG_USERS_R,
    SYSCONFIG_USERS_W,

    SYSCONFIG_ROLES_R,
    SYSCONFIG_ROLES_W,

    SUPERPACK_IMPORT
    ;


}
