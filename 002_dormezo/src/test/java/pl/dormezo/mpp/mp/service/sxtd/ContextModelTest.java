/*
 * Builds a context model for a profile through SandboxTypesDefinitionService and checks the paths,
 * types and suggestions the service derives from it. workOn puts an authentication carrying the
 * DOMAIN_PROFILE preference into the Spring Security context before defineModel runs. The path
 * queries in the test take no profile argument and rely on that signed-in preference. defineModel
 * creates both types first, because attributes need the id of their containing type and, for
 * model-typed attributes, of the referenced type; the suggestion settings need the id of make.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence.DB_COLUMN;
import static pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence.GENERIC;
import static pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence.NO;
import static pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence.YES;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SimpleAuthentication;

/**
 * The context model of a profile as the context screen defines it: types (one of them the root),
 * attributes of simple and model types, suggested values; the parameter levels are then offered
 * the attribute paths from the root, and the test designer gets the suggestions of a path.
 */
public class ContextModelTest extends BackendTest {

    @Autowired
    private SandboxTypesDefinitionService service;

    /** Signs in as a user working on the profile, as the screens run. */
    public static void workOn(String profile) {
        // SecurityContextHolder keeps the authentication for the current thread by default, so
        // later service calls on this thread see this user and its profile preference.
        SystemUser user = new SystemUser();
        user.setLogin("admin");
        UserCacheEntry entry = new UserCacheEntry();
        entry.addPreference("DOMAIN_PROFILE", profile);
        SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(new MppUserDetails(user, entry)));
    }

    /**
     * Defines Quote (root: premium, car: Vehicle, vehicles: Vehicle[]) and Vehicle (stored in its
     * own table; make, in a column, with suggested values).
     */
    public static void defineModel(SandboxTypesDefinitionService service, String profile) {
        // defineType returns the new type id; quote and vehicle are reused as containing type ids,
        // and vehicle is also the data type reference of car and vehicles.
        Integer quote = service.defineType(profile, type("Quote", true, null));
        Integer vehicle = service.defineType(profile, type("Vehicle", false, "CTX_VEH"));
        service.defineAttribute(attribute(quote, "premium", new SandboxDataTypeDto("number"), false, GENERIC), profile);
        service.defineAttribute(attribute(quote, "car", new SandboxDataTypeDto("Vehicle", vehicle), false, NO), profile);
        // vehicles is the multivalued Vehicle attribute; the test expects it listed as one path
        // rather than expanded into vehicles.make.
        service.defineAttribute(attribute(quote, "vehicles", new SandboxDataTypeDto("Vehicle", vehicle), true, YES), profile);
        SandboxAttributeDto makeColumn = attribute(vehicle, "make", new SandboxDataTypeDto("string"), false, DB_COLUMN);
        // A DB_COLUMN attribute is given its column name here, on a type stored in table CTX_VEH.
        makeColumn.setGmoColumnName("MAKE");
        Integer make = service.defineAttribute(makeColumn, profile);

        // The suggestions are keyed by the id returned for make, and enumSuggestedValuesProvider
        // gets the fixed list Audi, BMW, which the test reads back for car.make.
        SuggestedValueConfigurationDto suggestions = new SuggestedValueConfigurationDto(make);
        suggestions.setValueProviderName("enumSuggestedValuesProvider");
        suggestions.setValueProviderSettings(asList("Audi", "BMW"));
        service.changeAttributeSuggestedValuesConfiguration(suggestions);
    }

    private static SandboxTypeDto type(String name, boolean root, String table) {
        SandboxTypeDto type = new SandboxTypeDto();
        type.setName(name);
        type.setDescription("The " + name);
        type.setContextModel(root);
        type.setGmoTableName(table);
        return type;
    }

    private static SandboxAttributeDto attribute(Integer typeId, String name, SandboxDataTypeDto dataType, boolean multivalue,
            SandboxAttrGmoPersistence persistence) {
        SandboxAttributeDto attribute = new SandboxAttributeDto();
        attribute.setContainingTypeId(typeId);
        attribute.setName(name);
        attribute.setDescription("The " + name);
        attribute.setDataType(dataType);
        attribute.setMultivalue(multivalue);
        attribute.setGmoPersistence(persistence);
        return attribute;
    }

    @Test
    public void definedModelGivesPathsAndSuggestedValues() {
        workOn("CTXM");
        defineModel(service, "CTXM");

        assertEquals("Quote", service.getContextModelForDefinition("CTXM").getName());
        // Worked case: car is a single Vehicle, so it expands to car.make; premium is simple;
        // vehicles stays whole because it is a collection. The assertion also fixes this order.
        assertEquals(asList("car.make", "premium", "vehicles"), service.getFullPathForAllAttributes());
        assertEquals(asList("Audi", "BMW"), service.getFormProperty("car.make").getSuggestedValues());
        // An indexed path into the collection resolves to the type of make, string.
        assertEquals("string", service.getFormProperty("vehicles[1].make").getType());
        assertTrue(service.isCollection("vehicles"));
        // car counts as a sub path because it is a single model-typed attribute, while the
        // collection vehicles does not.
        assertTrue(service.isSubPath("car"));
        assertFalse(service.isSubPath("vehicles"));
    }
}
