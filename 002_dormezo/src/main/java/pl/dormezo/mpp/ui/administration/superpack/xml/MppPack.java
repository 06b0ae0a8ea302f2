/*
 * Maps the mpp-pack XML document to Java objects through JAXB. Unmarshalling fills one ordered
 * list with one nested step object per element, and marshalling writes that list back out in the
 * same order. Each step class keeps its settings in fields that stay null when the attribute or
 * child element is absent. Its getters turn that absence into a default: STOP for error policies
 * and false for flags, while strings and dates come back exactly as stored. The list is typed only
 * as Serializable, so a reader must test each entry's runtime class to reach its settings. Nothing
 * here validates values or carries out a step.
 */
package pl.dormezo.mpp.ui.administration.superpack.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Java content of the {@code mpp-pack} root of a superpack's pack.xml (schema/mpp-pack.xsd): the
 * steps of the pack, in file order. Each step is an element named after its nested class with the
 * first letter lower-cased ({@code loadDomain} for {@link LoadDomain}); its settings are attributes
 * named after the class's fields, and export steps carry their export filter in a {@code filter}
 * child element. Every step takes {@code onBusinessError} and {@code onSystemError} (STOP when
 * absent), which {@code setOnBusinessErrorOnPack} and {@code setOnSystemErrorOnPack} can default
 * for the whole pack.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"checkNoActiveSessionOrCreateProfileOrSetProfile"})
@XmlRootElement(name = "mpp-pack")
public class MppPack implements Serializable {

    // The explicit UID stops Java serialization from deriving one from the class shape, so adding
    // a field does not by itself make older serialized streams unreadable. Every nested step class
    // declares the same value for the same reason.
    private final static long serialVersionUID = 1L;
    // Each element name is bound to exactly one class. Unmarshalling picks the class from the
    // element name, and marshalling picks the element name from the entry's runtime class. A new
    // step kind therefore needs an entry here as well as its nested class. The field name reflects
    // only the first three choices, yet the list holds all twenty-five kinds mixed together.
    @XmlElements({
        @XmlElement(name = "checkNoActiveSession", type = MppPack.CheckNoActiveSession.class),
        @XmlElement(name = "createProfile", type = MppPack.CreateProfile.class),
        @XmlElement(name = "setProfile", type = MppPack.SetProfile.class),
        @XmlElement(name = "commitSession", type = MppPack.CommitSession.class),
        @XmlElement(name = "rollBackSession", type = MppPack.RollBackSession.class),
        @XmlElement(name = "createRegion", type = MppPack.CreateRegion.class),
        @XmlElement(name = "createVersion", type = MppPack.CreateVersion.class),
        @XmlElement(name = "setVersion", type = MppPack.SetVersion.class),
        @XmlElement(name = "resetVersions", type = MppPack.ResetVersions.class),
        @XmlElement(name = "scheduleVersion", type = MppPack.ScheduleVersion.class),
        @XmlElement(name = "loadDomain", type = MppPack.LoadDomain.class),
        @XmlElement(name = "loadFunctions", type = MppPack.LoadFunctions.class),
        @XmlElement(name = "loadParams", type = MppPack.LoadParams.class),
        @XmlElement(name = "loadSandbox", type = MppPack.LoadSandbox.class),
        @XmlElement(name = "loadRegions", type = MppPack.LoadRegions.class),
        @XmlElement(name = "loadRolesAndRights", type = MppPack.LoadRolesAndRights.class),
        @XmlElement(name = "loadUsers", type = MppPack.LoadUsers.class),
        @XmlElement(name = "loadTags", type = MppPack.LoadTags.class),
        @XmlElement(name = "deleteFunctions", type = MppPack.DeleteFunctions.class),
        @XmlElement(name = "deleteParams", type = MppPack.DeleteParams.class),
        @XmlElement(name = "multiLoadParams", type = MppPack.MultiLoadParams.class),
        @XmlElement(name = "multiLoadFunctions", type = MppPack.MultiLoadFunctions.class),
        @XmlElement(name = "multiLoadDomain", type = MppPack.MultiLoadDomain.class),
        @XmlElement(name = "setOnSystemErrorOnPack", type = MppPack.SetOnSystemErrorOnPack.class),
        @XmlElement(name = "setOnBusinessErrorOnPack", type = MppPack.SetOnBusinessErrorOnPack.class)
    })
    protected List<Serializable> checkNoActiveSessionOrCreateProfileOrSetProfile;

    /**
     * The live list of steps, in file order; created on first access.
     */
    public List<Serializable> getCheckNoActiveSessionOrCreateProfileOrSetProfile() {
        // There is no setter, so a pack built in code gets its steps by adding to the returned
        // list. The field may still be null until this first call, which replaces null with an
        // empty list rather than returning null.
        if (checkNoActiveSessionOrCreateProfileOrSetProfile == null) {
            checkNoActiveSessionOrCreateProfileOrSetProfile = new ArrayList<Serializable>();
        }
        return this.checkNoActiveSessionOrCreateProfileOrSetProfile;
    }


    // A step whose only setting is a message text. The empty propOrder means the class binds no
    // child elements, so every value arrives as an attribute of checkNoActiveSession.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class CheckNoActiveSession implements Serializable {

        private final static long serialVersionUID = 1L;
        // Required in the schema sense only: nothing in this class checks it, and getMessage
        // returns null when the attribute is missing.
        @XmlAttribute(name = "message", required = true)
        protected String message;
        // Left null when the attribute is absent, so marshalling omits it instead of writing STOP.
        // Because the getter returns STOP in both cases, only this field can tell an explicit STOP
        // from a missing attribute.
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        // Follows the same null-when-absent rule as onBusinessError. The two policies are
        // independent, so IGNORE for business errors paired with STOP for system errors is a valid
        // combination.
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getMessage() {
            return message;
        }

        public void setMessage(String value) {
            this.message = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with one required code attribute plus the two error policies; its empty propOrder
    // means it has no child elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class CreateProfile implements Serializable {

        private final static long serialVersionUID = 1L;
        // Marked required, but getCode returns the field as it is, null included, when the
        // attribute is left out.
        @XmlAttribute(name = "code", required = true)
        protected String code;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getCode() {
            return code;
        }

        public void setCode(String value) {
            this.code = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            // Example: <createProfile code="x" onBusinessError="IGNORE"/> gives IGNORE here, while
            // getOnSystemError gives STOP because its attribute is absent.
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with one required profile attribute. Its accessor setProfile(String) belongs to this
    // class and only stores the attribute value; it has nothing to do with the setProfile element
    // name.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class SetProfile implements Serializable {

        private final static long serialVersionUID = 1L;
        // Stored verbatim and returned unchecked, so a missing attribute surfaces as null from
        // getProfile.
        @XmlAttribute(name = "profile", required = true)
        protected String profile;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getProfile() {
            return profile;
        }

        public void setProfile(String value) {
            this.profile = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step whose description attribute is required, unlike RollBackSession, where the same
    // attribute is optional.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class CommitSession implements Serializable {

        private final static long serialVersionUID = 1L;
        // Nothing here enforces the required flag; getDescription yields null if the attribute was
        // omitted.
        @XmlAttribute(name = "description", required = true)
        protected String description;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            // Example: <commitSession description="d" onBusinessError="STOP"/> and <commitSession
            // description="d"/> both give STOP here. Only the field shows whether the value was
            // written.
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step whose description may be left out, so readers of getDescription must allow for null.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class RollBackSession implements Serializable {

        private final static long serialVersionUID = 1L;
        // Not marked required, so omitting it is expected, and marshalling a null value leaves the
        // attribute out entirely.
        @XmlAttribute(name = "description")
        protected String description;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with two required strings, code and initialVersionCode, each held exactly as read;
    // nothing here checks their content or relation.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class CreateRegion implements Serializable {

        private final static long serialVersionUID = 1L;
        @XmlAttribute(name = "code", required = true)
        protected String code;
        // Stored as given and returned unchecked, so a missing attribute comes back as null.
        @XmlAttribute(name = "initialVersionCode", required = true)
        protected String initialVersionCode;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getCode() {
            return code;
        }

        public void setCode(String value) {
            this.code = value;
        }

        public String getInitialVersionCode() {
            return initialVersionCode;
        }

        public void setInitialVersionCode(String value) {
            this.initialVersionCode = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            // Example: <createRegion code="a" initialVersionCode="b" onSystemError="IGNORE"/>
            // gives STOP here and IGNORE from getOnSystemError.
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with three required strings: region, srcVersion and dstVersion. They are stored
    // verbatim, with no check here that the source and destination differ.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class CreateVersion implements Serializable {

        private final static long serialVersionUID = 1L;
        // Like every required attribute in this class, it is returned as stored; a missing one
        // yields null.
        @XmlAttribute(name = "region", required = true)
        protected String region;
        @XmlAttribute(name = "srcVersion", required = true)
        protected String srcVersion;
        @XmlAttribute(name = "dstVersion", required = true)
        protected String dstVersion;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getRegion() {
            return region;
        }

        public void setRegion(String value) {
            this.region = value;
        }

        public String getSrcVersion() {
            return srcVersion;
        }

        public void setSrcVersion(String value) {
            this.srcVersion = value;
        }

        public String getDstVersion() {
            return dstVersion;
        }

        public void setDstVersion(String value) {
            this.dstVersion = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step naming a region and a version, both required strings kept exactly as they appear in
    // the file.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class SetVersion implements Serializable {

        private final static long serialVersionUID = 1L;
        // Not validated here; getRegion returns null if the attribute was missing.
        @XmlAttribute(name = "region", required = true)
        protected String region;
        @XmlAttribute(name = "version", required = true)
        protected String version;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getRegion() {
            return region;
        }

        public void setRegion(String value) {
            this.region = value;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String value) {
            this.version = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with no settings of its own, so a bare <resetVersions/> is complete; only the two
    // error policies can be added.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class ResetVersions implements Serializable {

        private final static long serialVersionUID = 1L;
        // Null unless the attribute is written, which keeps a marshalled empty step free of policy
        // attributes.
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step that adds a required validFrom timestamp and an optional description to the region
    // and version pair used by SetVersion.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class ScheduleVersion implements Serializable {

        private final static long serialVersionUID = 1L;
        @XmlAttribute(name = "region", required = true)
        protected String region;
        @XmlAttribute(name = "version", required = true)
        protected String version;
        // Bound as xsd:dateTime, so the text is parsed under that type's lexical rules. The
        // time-zone part is optional there, so the resulting calendar may carry no zone.
        @XmlAttribute(name = "validFrom", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar validFrom;
        @XmlAttribute(name = "description")
        protected String description;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getRegion() {
            return region;
        }

        public void setRegion(String value) {
            this.region = value;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String value) {
            this.version = value;
        }

        // Returns the stored calendar object itself, so changing the returned value changes this
        // step's timestamp.
        public XMLGregorianCalendar getValidFrom() {
            return validFrom;
        }

        public void setValidFrom(XMLGregorianCalendar value) {
            this.validFrom = value;
        }

        // The attribute is optional, so this returns null when it was not given.
        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step that names a file, an optional export filter and a removeNotInFile flag. The filter
    // is listed in propOrder because it is the only child element; attributes never appear there.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadDomain implements Serializable {

        private final static long serialVersionUID = 1L;
        // Unannotated, so FIELD access binds it as a child element named filter. It stays null
        // when that element is absent, and its text is kept verbatim.
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        // A Boolean wrapper, so an absent attribute stays visible as null; isRemoveNotInFile folds
        // null into false.
        @XmlAttribute(name = "removeNotInFile")
        protected Boolean removeNotInFile;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        // Example: a missing attribute gives null and so false, and removeNotInFile="true" gives
        // true. The null check runs first, so unboxing never meets null.
        public boolean isRemoveNotInFile() {
            return removeNotInFile != null && removeNotInFile;
        }

        public void setRemoveNotInFile(Boolean value) {
            this.removeNotInFile = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // The same shape as LoadDomain without the removeNotInFile flag: a required file, an optional
    // filter child and the error policies.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadFunctions implements Serializable {

        private final static long serialVersionUID = 1L;
        // Unannotated, so it binds as the filter child element, and it is null when that element
        // is missing.
        protected String filter;
        // Required only in the schema sense; getFile hands back null when the attribute is absent.
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // The same layout as LoadFunctions; the two differ only in the element name and class they
    // bind to.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadParams implements Serializable {

        private final static long serialVersionUID = 1L;
        // Bound as the filter child element and null when that element is absent.
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // The same fields as LoadDomain, including removeNotInFile, bound to the loadSandbox element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadSandbox implements Serializable {

        private final static long serialVersionUID = 1L;
        // Bound as a child element, not an attribute, because it carries no annotation under FIELD
        // access.
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "removeNotInFile")
        protected Boolean removeNotInFile;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        // Returns false for both an absent attribute and an explicit "false"; only the field
        // separates the two.
        public boolean isRemoveNotInFile() {
            return removeNotInFile != null && removeNotInFile;
        }

        public void setRemoveNotInFile(Boolean value) {
            this.removeNotInFile = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with a required file, an optional filter child and two independent flags. Each flag
    // reads false unless its attribute is present and true.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadRegions implements Serializable {

        private final static long serialVersionUID = 1L;
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        // Null when absent, which the getter reads as false.
        @XmlAttribute(name = "dontOverrideRegions")
        protected Boolean dontOverrideRegions;
        // Kept separate from dontOverrideRegions; setting one has no effect on the other.
        @XmlAttribute(name = "dontOverrideVersions")
        protected Boolean dontOverrideVersions;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        // Example: dontOverrideRegions="true" with dontOverrideVersions left out gives true here
        // and false from isDontOverrideVersions.
        public boolean isDontOverrideRegions() {
            return dontOverrideRegions != null && dontOverrideRegions;
        }

        public void setDontOverrideRegions(Boolean value) {
            this.dontOverrideRegions = value;
        }

        public boolean isDontOverrideVersions() {
            return dontOverrideVersions != null && dontOverrideVersions;
        }

        public void setDontOverrideVersions(Boolean value) {
            this.dontOverrideVersions = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with only a required file and the error policies. Its empty propOrder and lack of a
    // filter field mean a filter element under it has no field to hold it.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class LoadRolesAndRights implements Serializable {

        private final static long serialVersionUID = 1L;
        // Returned unchecked; a missing attribute gives null.
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with the same single required file attribute as LoadRolesAndRights, and likewise no
    // filter child.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class LoadUsers implements Serializable {

        private final static long serialVersionUID = 1L;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // Another file-only step, bound to the loadTags element, with no filter child.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class LoadTags implements Serializable {

        private final static long serialVersionUID = 1L;
        // Returned as stored, null when the attribute is missing.
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step with a required file, an optional filter child and a leftSelected flag that reads
    // false unless it is set to true.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class DeleteFunctions implements Serializable {

        private final static long serialVersionUID = 1L;
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        // Null when absent; isLeftSelected treats null as false, so an absent attribute behaves
        // like leftSelected="false".
        @XmlAttribute(name = "leftSelected")
        protected Boolean leftSelected;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        // The null check comes before unboxing, so a step built in code without calling
        // setLeftSelected returns false instead of throwing.
        public boolean isLeftSelected() {
            return leftSelected != null && leftSelected;
        }

        public void setLeftSelected(Boolean value) {
            this.leftSelected = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // The same fields as DeleteFunctions, bound to the deleteParams element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class DeleteParams implements Serializable {

        private final static long serialVersionUID = 1L;
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        // A Boolean wrapper that stays null when absent; isLeftSelected reads that as false.
        @XmlAttribute(name = "leftSelected")
        protected Boolean leftSelected;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String value) {
            this.file = value;
        }

        public boolean isLeftSelected() {
            return leftSelected != null && leftSelected;
        }

        public void setLeftSelected(Boolean value) {
            this.leftSelected = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step that takes files and versions attributes instead of a single file. Each is one raw
    // string, and nothing in this class splits it or checks that the two match up.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class MultiLoadParams implements Serializable {

        private final static long serialVersionUID = 1L;
        protected String filter;
        // Kept as a single string exactly as written; any splitting into separate files happens
        // outside this class.
        @XmlAttribute(name = "files", required = true)
        protected String files;
        // Stored and returned verbatim, null if the attribute is missing.
        @XmlAttribute(name = "versions", required = true)
        protected String versions;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFiles() {
            return files;
        }

        public void setFiles(String value) {
            this.files = value;
        }

        public String getVersions() {
            return versions;
        }

        public void setVersions(String value) {
            this.versions = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // The same shape as MultiLoadParams, bound to the multiLoadFunctions element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class MultiLoadFunctions implements Serializable {

        private final static long serialVersionUID = 1L;
        // Bound as the filter child element and null when that element is absent.
        protected String filter;
        @XmlAttribute(name = "files", required = true)
        protected String files;
        @XmlAttribute(name = "versions", required = true)
        protected String versions;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFiles() {
            return files;
        }

        public void setFiles(String value) {
            this.files = value;
        }

        public String getVersions() {
            return versions;
        }

        public void setVersions(String value) {
            this.versions = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // The multi-file form of LoadDomain: raw files and versions strings, an optional filter child
    // and the removeNotInFile flag.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class MultiLoadDomain implements Serializable {

        private final static long serialVersionUID = 1L;
        protected String filter;
        @XmlAttribute(name = "files", required = true)
        protected String files;
        @XmlAttribute(name = "versions", required = true)
        protected String versions;
        @XmlAttribute(name = "removeNotInFile")
        protected Boolean removeNotInFile;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String value) {
            this.filter = value;
        }

        public String getFiles() {
            return files;
        }

        public void setFiles(String value) {
            this.files = value;
        }

        public String getVersions() {
            return versions;
        }

        public void setVersions(String value) {
            this.versions = value;
        }

        // Example: removeNotInFile="true" gives true, while an absent attribute gives false
        // through the null check.
        public boolean isRemoveNotInFile() {
            return removeNotInFile != null && removeNotInFile;
        }

        public void setRemoveNotInFile(Boolean value) {
            this.removeNotInFile = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // A step whose required defaultValue is itself an ErrorType. Unlike the policy getters,
    // getDefaultValue applies no STOP fallback and returns null when the attribute is missing.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class SetOnSystemErrorOnPack implements Serializable {

        private final static long serialVersionUID = 1L;
        // Holds the pack-wide value this step carries. It is separate from this step's own
        // onBusinessError and onSystemError below.
        @XmlAttribute(name = "defaultValue", required = true)
        protected ErrorType defaultValue;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        // Returns the raw field, so callers must allow for null when the attribute was left out.
        public ErrorType getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(ErrorType value) {
            this.defaultValue = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }

    // The business-error counterpart of SetOnSystemErrorOnPack, with the same required
    // defaultValue and the same lack of a fallback in its getter.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class SetOnBusinessErrorOnPack implements Serializable {

        private final static long serialVersionUID = 1L;
        // Null when missing; the getter does not turn that into STOP.
        @XmlAttribute(name = "defaultValue", required = true)
        protected ErrorType defaultValue;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        public ErrorType getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(ErrorType value) {
            this.defaultValue = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnBusinessError() {
            return onBusinessError == null ? ErrorType.STOP : onBusinessError;
        }

        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * STOP when the attribute is absent.
         */
        public ErrorType getOnSystemError() {
            // Example: <setOnBusinessErrorOnPack defaultValue="IGNORE"/> gives IGNORE from
            // getDefaultValue but STOP here, because this getter reads only the step's own
            // onSystemError.
            return onSystemError == null ? ErrorType.STOP : onSystemError;
        }

        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }
    }
}
