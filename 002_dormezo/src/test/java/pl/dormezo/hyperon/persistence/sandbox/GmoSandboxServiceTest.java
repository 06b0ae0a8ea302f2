/*
 * Builds an in-memory HSQLDB schema once for the class, stores two profiles' sandbox models in it
 * and reads them through GmoSandboxService. The tests check the loaded entities and flags, and
 * that the definition exported from P1 imports into P1 with no actions but not into P2. They also
 * check how CtxModel resolves context paths on the model, and how getSandbox and getDefinition
 * differ for an unknown profile. All tests share one connection and its rows and only read them.
 */
package pl.dormezo.hyperon.persistence.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.tordetra.engine.annotated.annotations.CtxPathParam.CtxAttrType;

import pl.dormezo.hyperon.persistence.config.DefinitionParser;
import pl.dormezo.hyperon.persistence.config.DefinitionPrinter;
import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.mpp.mp.service.sonar.context.CtxModel;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxActionQueuePreparer;

public class GmoSandboxServiceTest {

    private static SingleConnectionDataSource dataSource;
    private static GmoSandboxService service;

    @BeforeClass
    public static void storeModel() {
        DialectRegistry.setDialect("hsqldb");
        // With suppressClose true, the single connection stays open across every test.
        dataSource = new SingleConnectionDataSource("jdbc:hsqldb:mem:gmosandbox", "SA", "", true);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("create table sandboxtypesdefinition (id integer primary key, name varchar(500) not null,"
                + " description varchar(4000), createdDate timestamp, modifiedDate timestamp)");
        jdbc.execute("create table sandboxtype (id integer primary key, name varchar(500) not null, description varchar(4000),"
                + " createdDate timestamp, modifiedDate timestamp, definition_id integer, contextModel boolean not null,"
                + " gmoTableName varchar(50))");
        jdbc.execute("create table sandboxattribute (id integer primary key, name varchar(500) not null,"
                + " description varchar(4000), createdDate timestamp, modifiedDate timestamp, type_id integer,"
                + " sandboxType_id integer, tordeTraTypeName varchar(512), typeDefinedBy varchar(255),"
                + " multivalue boolean not null, gmoPersistence varchar(10), gmoColumnName varchar(40))");
        jdbc.execute("create table suggestedvalueconfiguration (id integer primary key, valueProviderName varchar(512) not null,"
                + " valueProviderSettings clob)");
        // Profile P1 holds Risk (10) and Policy (11), the context root with table POL; P2 holds
        // only Other.
        jdbc.update("insert into sandboxtypesdefinition (id, name) values (1, 'P1'), (2, 'P2')");
        jdbc.update("insert into sandboxtype (id, name, description, definition_id, contextModel, gmoTableName) values"
                + " (10, 'Risk', null, 1, false, null), (11, 'Policy', 'The policy', 1, true, 'POL'),"
                + " (20, 'Other', null, 2, true, null)");
        // type_id is the owning type and sandboxType_id the referenced type. So risks on Policy
        // points to Risk and is multivalue, shown as Risk[], while number and code have a simple
        // string type.
        jdbc.update("insert into sandboxattribute (id, name, description, type_id, sandboxType_id, tordeTraTypeName,"
                + " typeDefinedBy, multivalue, gmoPersistence, gmoColumnName) values"
                + " (100, 'number', 'Number', 11, null, 'string', 'SMART_PARAM', false, 'DB_COLUMN', 'POL_NO'),"
                + " (101, 'risks', null, 11, 10, null, 'SANDBOX_DEFINITION', true, 'YES', null),"
                + " (102, 'code', null, 10, null, 'string', 'SMART_PARAM', false, 'GENERIC', null)");
        // The configuration id 102 equals the id of the attribute code, which is how the test
        // finds it attached to that attribute.
        jdbc.update("insert into suggestedvalueconfiguration values (102, 'enumProvider', '{\"enum\":\"RiskCode\"}')");
        service = new GmoSandboxService(new GmoSandboxDao(dataSource));
    }

    @AfterClass
    public static void close() {
        // Closes the one connection shared by all tests.
        dataSource.destroy();
    }

    @Test
    public void readsTheProfilesStoredModel() {
        GmoSandbox sandbox = service.getSandbox("P1", true, true);

        assertEquals(2, sandbox.getEntities().size());
        // After sort, Policy is at index 0 and Risk at 1.
        sandbox.sort();
        GmoSandboxEntity policy = sandbox.getEntities().get(0);
        // The inline form gives the name, the root flag and the table, then each attribute with
        // its type, its binding and, for DB_COLUMN, its column.
        assertEquals("Policy(root, table=POL) [number:string DB_COLUMN column=POL_NO, risks:Risk[] YES]",
                policy.toStringInline());
        assertEquals(11, policy.getId());
        assertEquals("The policy", policy.getDesc());
        GmoSandboxAttribute risks = policy.findAttribute("risks");
        assertFalse(risks.isSimpleType());
        assertTrue(policy.findAttribute("number").isColumnMapping());
        GmoSandboxAttribute code = sandbox.getEntities().get(1).findAttribute("code");
        assertEquals(Integer.valueOf(102), code.getId());
        assertEquals("{\"enum\":\"RiskCode\"}", code.getSuggestedValue().getValueProviderSettings());

        // A false third flag leaves suggested values out; a false second flag leaves attributes
        // out of the checked entity.
        assertNull(service.getSandbox("P1", true, false).getEntities().get(0).getAttributes().get(0).getSuggestedValue());
        assertTrue(service.getSandbox("P1", false, true).getEntities().get(1).getAttributes().isEmpty());
    }

    @Test
    public void exportedDefinitionImportsIntoTheSameModelWithoutChanges() {
        // The printed and re-parsed P1 definition gives the preparer nothing to do against P1, so
        // the export loses nothing. Against P2's different model it finds actions.
        String contextDef = DefinitionPrinter.prettyPrinter(service.getDefinition("P1", true, true)).print();

        GmoSandbox stored = service.getSandbox("P1", true, true);
        assertFalse(contextDef, new SandboxActionQueuePreparer()
                .prepare(stored, new DefinitionParser(contextDef).parse(), "P1").hasActions());
        assertTrue(new SandboxActionQueuePreparer()
                .prepare(service.getSandbox("P2", true, true), new DefinitionParser(contextDef).parse(), "P2").hasActions());
    }

    @Test
    public void qualityReportResolvesContextPathsOnTheStoredModel() {
        CtxModel model = new CtxModel(service.getSandbox("P1", true, true));

        // A filter whose quoted value holds a dot still resolves to the value of code. risks alone
        // is a collection, and findCtxAttrTypes accepts an index. number is a simple string, so
        // number.code resolves to nothing.
        assertEquals(EnumSet.of(CtxAttrType.VALUE), model.findCtxAttrTypesFromRoot("risks[code='a.b'].code"));
        assertEquals(EnumSet.of(CtxAttrType.COLLECTION), model.findCtxAttrTypesFromRoot("risks"));
        assertEquals(EnumSet.of(CtxAttrType.VALUE), model.findCtxAttrTypes("risks[0].code"));
        assertTrue(model.findCtxAttrTypesFromRoot("number.code").isEmpty());
    }

    @Test(expected = HyperonPersistenceException.class)
    public void profileWithoutModelHasNoDefinition() {
        // getSandbox gives null for an unknown profile, while getDefinition throws. The test
        // passes only if that exception comes after the assertNull holds.
        assertNull(service.getSandbox("NONE", true, true));
        service.getDefinition("NONE", true, true);
    }
}
