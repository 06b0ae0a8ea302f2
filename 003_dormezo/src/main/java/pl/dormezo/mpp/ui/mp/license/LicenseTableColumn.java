/*
 * Defines one shared, static field configuration per license table column, each pairing a property
 * name with a localized caption and a number, text or date type. Only the two date columns and the
 * license number are sortable. The captions come from Messages.message when the class is
 * initialized, so each is looked up once.
 */
package pl.dormezo.mpp.ui.mp.license;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.field.DateFieldConfig;
import pl.dormezo.mpp.util.ui.field.FieldConfig;
import pl.dormezo.mpp.util.ui.field.NumberFieldConfig;
import pl.dormezo.mpp.util.ui.field.StringFieldConfig;

public class LicenseTableColumn {
    /**
     * The id column is the only one configured as a number besides the permitted CPU cores.
     */
    public static final FieldConfig ID = new NumberFieldConfig("id", Messages.message("license.properties.id"));
    /**
     * The signature column is bound to the property "name".
     */
    public static final FieldConfig SIGNATURE = new StringFieldConfig("name", Messages.message("license.properties.signature"));
    public static final FieldConfig VALID_FROM = new DateFieldConfig("validFrom", Messages.message("license.properties.validFrom")).sortable(true);
    public static final FieldConfig VALID_TO = new DateFieldConfig("validTo", Messages.message("license.properties.validTo")).sortable(true);
    public static final FieldConfig LICENSE_NUMBER = new StringFieldConfig("licenseNumber", Messages.message("license.properties.licenseNumber")).sortable(true);
    public static final FieldConfig LICENSEE = new StringFieldConfig("licensee", Messages.message("license.properties.licensee"));
    public static final FieldConfig PERMITTED_CPU_CORES = new NumberFieldConfig("permittedCpuCores", Messages.message("license.properties.permittedCpuCores"));
    public static final FieldConfig SPECIAL_CONDITIONS = new StringFieldConfig("specialConditions", Messages.message("license.properties.specialConditions"));
}
