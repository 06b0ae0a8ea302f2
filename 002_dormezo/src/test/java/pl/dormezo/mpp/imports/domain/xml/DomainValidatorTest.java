/*
 * Unit-tests DomainValidator and DomainSnapshotValidator on domain XML assembled from strings.
 * Small builders (type, collection, element, version, children) produce the markup. domain wraps
 * element markup with the shared TYPES block and parses it through DomainXMLUtils, and validate
 * then receives the allowed region codes, the expected root type code and a flag. Critical errors
 * are compared as a sorted set of "level:subject" strings, so the tests check which elements or
 * types were flagged without depending on message wording or order.
 */
package pl.dormezo.mpp.imports.domain.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;

public class DomainValidatorTest {

    /**
     * Root has a multiple collection products of Product; Product has a single collection main and
     * a multiple collection covers, both of Cover; Cover has no collections.
     */
    private static final String TYPES = "<domainTypes>"
            + type("Root", true, collection("products", "Product", true))
            + type("Product", false, collection("main", "Cover", false) + collection("covers", "Cover", true))
            + type("Cover", false, "")
            + "</domainTypes>";

    /**
     * The only region code the validator accepts, so an element in R9 is reported.
     */
    private static final List<String> REGIONS = Arrays.asList("R1");

    @Test
    public void domainWhoseElementsFitItsTypesPassesAndCountsTypesAndElements() {
        DomainValidator validator = new DomainValidator();

        // P1 holds C1 in the single main collection and C2 and C3 in the multiple covers
        // collection, so no element breaks its type's limits.
        validator.validate(domain(element("P1", "products", "Product", "", children(
                element("C1", "main", "Cover", "", "") + element("C2", "covers", "Cover", "", "")
                        + element("C3", "covers", "Cover", "", "")))), REGIONS, "Root", false);

        assertFalse(validator.getCriticalErrors().toString(), validator.hasCriticalErrors());
        // Three types and four parsed elements (P1, C1, C2, C3) give 3 + 4 = 7 with false; with
        // true the total is 3.
        assertEquals(3 + 4, validator.getTotal(false));
        assertEquals(3, validator.getTotal(true));
    }

    @Test
    public void elementsNestedThreeLevelsDeepInACollectionOfTheirOwnTypePass() {
        // Product's collection subs holds Product itself, so the types allow P1 to contain S1,
        // which contains S2, which contains S3.
        String types = "<domainTypes>" + type("Root", true, collection("products", "Product", true))
                + type("Product", false, collection("subs", "Product", true)) + "</domainTypes>";
        String xml = "<domainDefinition><exportType>ALL</exportType>" + types + "<domainElements>"
                + element("P1", "products", "Product", "", children(element("S1", "subs", "Product", "",
                        children(element("S2", "subs", "Product", "", children(element("S3", "subs", "Product", "", "")))))))
                + "</domainElements></domainDefinition>";
        DomainValidator validator = new DomainValidator();

        // Parsed directly rather than through domain, because this document needs its own types in
        // place of TYPES.
        validator.validate(DomainXMLUtils.getDomain(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
                REGIONS, "Root", false);

        assertFalse(validator.getCriticalErrors().toString(), validator.hasCriticalErrors());
    }

    @Test
    public void elementsOutsideTheirTypesRepeatedOrInUnknownRegionsAndAnotherRootAreCriticalErrors() {
        // Expected faults: C2 is a second element in the single main collection, X sits in extras,
        // which Product lacks, P2 uses region R9, which is not in REGIONS, and P1 appears twice at
        // the top level.
        DomainDefinition domain = domain(element("P1", "products", "Product", "", children(
                element("C1", "main", "Cover", "", "") + element("C2", "main", "Cover", "", "")
                        + element("X", "extras", "Cover", "", "")))
                + element("P2", "products", "Product", "<regionCode>R9</regionCode><versionNumber>1</versionNumber>", "")
                + element("P1", "products", "Product", "", ""));
        DomainValidator validator = new DomainValidator();

        // OtherRoot is not the root type in TYPES, which adds a TYPE error naming it.
        validator.validate(domain, REGIONS, "OtherRoot", false);

        // The expected set holds one entry per flagged element or type, because repeated messages
        // about one subject collapse in the set.
        assertEquals(new TreeSet<>(Arrays.asList("ELEMENT:C2", "ELEMENT:P1", "ELEMENT:P2", "ELEMENT:X", "TYPE:OtherRoot")),
                levelAndSubject(validator.getCriticalErrors()));

        // a snapshot holds an element once per region version, but a single collection still takes one
        DomainValidator snapshotValidator = new DomainSnapshotValidator();
        // The root type code is null for the snapshot check. C1 appears under versions 1 and 2 of
        // R1 and passes, while C2 is a second distinct element in main.
        snapshotValidator.validate(domain(element("P1", "products", "Product", "", children(
                element("C1", "main", "Cover", version("1"), "") + element("C1", "main", "Cover", version("2"), "")
                        + element("C2", "main", "Cover", version("2"), "")))), REGIONS, null, false);
        assertEquals(new TreeSet<>(Arrays.asList("ELEMENT:C2")), levelAndSubject(snapshotValidator.getCriticalErrors()));
    }

    /**
     * Reduces each message to its level and subject and collects them in a TreeSet, so the
     * comparison ignores message order and repeats.
     */
    private static Set<String> levelAndSubject(Set<XMLValidationMessage> errors) {
        Set<String> result = new TreeSet<>();
        for (XMLValidationMessage error : errors) {
            result.add(error.getLevel() + ":" + subject(error.getMessage()));
        }
        return result;
    }

    /**
     * The element or type a message is about: its first argument.
     */
    private static String subject(String message) {
        // Candidates are tried in this order and the first substring found wins, so a message
        // naming both C2 and P1 counts as C2. A message matching none is returned whole, so it
        // shows up in a failing assertion.
        for (String candidate : new String[]{"OtherRoot", "C2", "P1", "P2", "X"}) {
            if (message.contains(candidate)) {
                return candidate;
            }
        }
        return message;
    }

    private static DomainDefinition domain(String elements) {
        String xml = "<domainDefinition><exportType>ALL</exportType>" + TYPES + "<domainElements>" + elements
                + "</domainElements></domainDefinition>";
        // Every document gets the exportType ALL header and the shared TYPES, and it is parsed
        // from its UTF-8 bytes.
        return DomainXMLUtils.getDomain(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String type(String code, boolean root, String collections) {
        // The typeCollections block is left out entirely when no collections are given, as for
        // Cover.
        return "<domainType><profile>P</profile><code>" + code + "</code><name>" + code + "</name><rootType>" + root
                + "</rootType>" + (collections.isEmpty() ? "" : "<typeCollections>" + collections + "</typeCollections>")
                + "</domainType>";
    }

    private static String collection(String code, String typeCode, boolean multiple) {
        return "<typeCollection><code>" + code + "</code><name>" + code + "</name><multiple>" + multiple
                + "</multiple><visible>true</visible><order>1</order><collectionTypeCode>" + typeCode
                + "</collectionTypeCode></typeCollection>";
    }

    private static String element(String code, String collection, String typeCode, String region, String children) {
        // region is raw markup placed before the children; it is empty for elements without a
        // region or version.
        return "<domainElement><profile>P</profile><code>" + code + "</code><name>" + code + "</name><collectionCode>"
                + collection + "</collectionCode><collectionTypeCode>" + typeCode + "</collectionTypeCode>" + region
                + children + "</domainElement>";
    }

    private static String version(String version) {
        return "<regionCode>R1</regionCode><versionNumber>" + version + "</versionNumber>";
    }

    private static String children(String elements) {
        // Nested elements use the tag childElement, so every opening and closing domainElement tag
        // is renamed. Nested calls keep working because tags that were already renamed no longer
        // match.
        return "<children>" + elements.replace("domainElement>", "childElement>") + "</children>";
    }
}
