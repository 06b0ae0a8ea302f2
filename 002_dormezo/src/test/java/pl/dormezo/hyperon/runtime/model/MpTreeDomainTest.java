/*
 * Builds a small domain tree by hand and checks MpTreeDomain path lookup, the path text of
 * elements, and the difference between real children and references. It also checks that reloading
 * an element drops what lay under it.
 */
package pl.dormezo.hyperon.runtime.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MpTreeDomainTest {

    /**
     * The collection's multiple flag decides whether an element's path names its code: a single
     * collection like "insured" appears without [I1] in getPath.
     */
    private static HyperonDomainObjectTypeImpl collection(String code, boolean multiple) {
        HyperonDomainObjectTypeImpl type = new HyperonDomainObjectTypeImpl();
        type.setCode(code);
        type.setTypeCode(code.toUpperCase());
        type.setMultiple(multiple);
        return type;
    }

    private static HyperonDomainObjectImpl element(int id, String code, HyperonDomainObjectTypeImpl collection) {
        HyperonDomainObjectImpl e = new HyperonDomainObjectImpl();
        e.setId(id);
        e.setCode(code);
        e.setCollection(collection);
        return e;
    }

    @Test
    public void elementsAreFoundByPathThroughRealChildrenAndReferences() {
        HyperonDomainObjectImpl root = new HyperonDomainObjectImpl();
        HyperonDomainObjectImpl product = element(1, "P1", collection("products", true));
        HyperonDomainObjectImpl insured = element(2, "I1", collection("insured", false));
        HyperonDomainObjectImpl cover = element(3, "C1", collection("covers", true));
        root.addChild(product);
        product.addChild(insured);
        root.addChild(cover);
        // The cover is a real child of root and is only referenced from the product under the
        // collection "covers".
        product.addReference("covers", cover);
        MpTreeDomain tree = new MpTreeDomain("P", root);

        assertSame(root, tree.getObjectsByPath("/"));
        // A trailing slash is ignored, and a single collection is found with or without its
        // element code.
        assertSame(insured, tree.getObjectsByPath("/products[P1]/insured/"));
        assertSame(insured, tree.getObjectsByPath("/products[P1]/insured[I1]"));
        // The lookup also passes through references, reaching the cover under the product.
        assertSame(cover, tree.getObjectsByPath("/products[P1]/covers[C1]/"));
        assertNull(tree.getObjectsByPath("/products[P2]/"));
        assertEquals("/products[P1]/insured", insured.getPath());
        assertEquals("/products[P1]/insured[I1]", insured.getFullPath());
        // The cover, id 3, counts as a reference of the product and not as a real child, so
        // getNotRefChildren holds only the insured.
        assertTrue(product.isReferenceInCollection("covers", 3));
        assertFalse(product.isRealChild(3));
        assertEquals(1, product.getNotRefChildren().size());

        // After the P1 element is reloaded with null, nothing below that path is found any more.
        tree.reloadRootElement("/products[P1]/", null);
        assertNull(tree.getObjectsByPath("/products[P1]/insured"));
    }
}
