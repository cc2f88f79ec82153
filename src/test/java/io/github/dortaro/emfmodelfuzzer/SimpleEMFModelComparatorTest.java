/*
 * Exercises SimpleEMFModelComparator through its resource-level compare and the lower-level
 * compare that takes a path prefix, two values, a map, the message buffer and a key getter. Every
 * test builds a fresh shop metamodel, with Item instances made by the item helper. Each test then
 * asserts both the boolean result and the start or full text of what was written to the shared
 * message buffer. The key getters decide how collection elements are paired: by position or by the
 * name attribute.
 */
package io.github.dortaro.emfmodelfuzzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.xbase.lib.Functions.Function2;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class SimpleEMFModelComparatorTest {
  private static final EcoreFactory F = EcoreFactory.eINSTANCE;
  /**
   * Returns the element's position, so the two collections are paired index by index.
   */
  private static final Function2<Integer, Object, Object> BY_INDEX = (i, o) -> i;
  /**
   * Keys each element by its name attribute, so reordered elements still find their partner. The
   * cast means it only suits collections of EObjects.
   */
  private static final Function2<Integer, Object, Object> BY_NAME = (i, o) -> get((EObject) o, "name");

  /**
   * JUnit Jupiter creates a new test instance per test method by default, and a nested test gets
   * its own outer instance. So each test starts with an empty message buffer.
   */
  private final SimpleEMFModelComparator comparator = new SimpleEMFModelComparator();
  private final StringBuffer message = new StringBuffer();

  /** A fresh copy of one metamodel: Item(name, price, tags*, color, items*, link) and enum Color. */
  static EPackage metamodel() {
    // Each call builds a separate EPackage with equal names and structure. This lets tests compare
    // objects whose classes come from two distinct copies.
    final EPackage p = F.createEPackage();
    p.setName("shop");
    final EEnum color = F.createEEnum();
    color.setName("Color");
    for (final String name : new String[] { "RED", "BLUE" }) {
      final EEnumLiteral literal = F.createEEnumLiteral();
      literal.setName(name);
      // A literal's value is its index at insertion, so RED is 0 and BLUE is 1.
      literal.setValue(color.getELiterals().size());
      color.getELiterals().add(literal);
    }
    final EClass item = F.createEClass();
    item.setName("Item");
    p.getEClassifiers().addAll(Arrays.asList(color, item));
    add(item, F.createEAttribute(), "name", EcorePackage.Literals.ESTRING, 1);
    add(item, F.createEAttribute(), "price", EcorePackage.Literals.EINT, 1);
    add(item, F.createEAttribute(), "tags", EcorePackage.Literals.ESTRING, -1);
    add(item, F.createEAttribute(), "color", color, 1);
    final EReference items = F.createEReference();
    // Only items is a containment. The single-valued link is a plain reference, which lets
    // referenceCycleEnds point an object at itself.
    items.setContainment(true);
    add(item, items, "items", item, -1);
    add(item, F.createEReference(), "link", item, 1);
    return p;
  }

  /**
   * An upper bound of -1 means unbounded, making tags and items many-valued. An eSet with a List
   * then replaces their contents.
   */
  private static void add(final EClass c, final EStructuralFeature f, final String name, final EClassifier type, final int upper) {
    f.setName(name);
    f.setEType(type);
    f.setUpperBound(upper);
    c.getEStructuralFeatures().add(f);
  }

  /**
   * The varargs are alternating feature-name and value pairs. For example, item(p, "pen", "price",
   * 3) sets name to pen and price to 3. An odd count fails on the missing value.
   */
  static EObject item(final EPackage p, final String name, final Object... features) {
    final EObject o = EcoreUtil.create((EClass) p.getEClassifier("Item"));
    set(o, "name", name);
    for (int i = 0; i < features.length; i += 2) {
      set(o, (String) features[i], features[i + 1]);
    }
    return o;
  }

  static void set(final EObject o, final String feature, final Object value) {
    o.eSet(o.eClass().getEStructuralFeature(feature), value);
  }

  static Object get(final EObject o, final String feature) {
    return o.eGet(o.eClass().getEStructuralFeature(feature));
  }

  static EEnumLiteral literal(final EPackage p, final String name) {
    return ((EEnum) p.getEClassifier("Color")).getEEnumLiteral(name);
  }

  private boolean compare(final List<?> c1, final List<?> c2, final Function2<Integer, Object, Object> localIdGetter) {
    // A new empty map on every call means no pairing carries over from an earlier comparison.
    return comparator.compare("/c", c1, c2, new HashMap<>(), message, localIdGetter);
  }

  private boolean compare(final EObject eo1, final EObject eo2) {
    return comparator.compare("/o", eo1, eo2, new HashMap<>(), message, BY_INDEX);
  }

  private static Resource resource(final EObject... contents) {
    final Resource r = new ResourceImpl();
    r.getContents().addAll(Arrays.asList(contents));
    return r;
  }

  @Test
  void resourcesMatchOrReportTheDifferentAttribute() {
    final EPackage p = metamodel();
    // Two items per resource, identical on both sides, must match and leave the buffer empty.
    assertTrue(comparator.compare(resource(item(p, "pen", "price", 3), item(p, "ink")),
        resource(item(p, "pen", "price", 3), item(p, "ink")), message));
    assertEquals("", message.toString());
    final EObject box1 = item(p, "box", "items", List.of(item(p, "pen", "price", 3)));
    final EObject box2 = item(p, "box", "items", List.of(item(p, "pen", "price", 4)));
    assertFalse(comparator.compare(resource(box1), resource(box2), message));
    // The path names the resource slot, then the containment feature and index, then the
    // attribute: /contents[0]/items[0]/price.
    assertEquals("Attribute value equality difference at /contents[0]/items[0]/price: 3 != 4",
        message.toString().trim());
  }

  @Test
  void keyGetterPairsReorderedElementsAtEveryLevel() {
    final EPackage p = metamodel();
    final EObject a1 = item(p, "a", "items", List.of(item(p, "x"), item(p, "y", "price", 2)));
    final EObject a2 = item(p, "a", "items", List.of(item(p, "y", "price", 2), item(p, "x")));
    // Both the outer list and a's children are swapped. A true result shows that BY_NAME pairing
    // also reaches the nested items. The supplier prints the buffer only if the assertion fails.
    assertTrue(compare(List.of(a1, item(p, "b")), List.of(item(p, "b"), a2), BY_NAME), message::toString);
  }

  @Test
  void objectsOfTwoCopiesOfOneMetamodelCompare() {
    final EPackage p1 = metamodel();
    final EPackage p2 = metamodel();
    assertTrue(compare(item(p1, "pen", "color", literal(p1, "BLUE"), "tags", List.of("x", "y")),
        item(p2, "pen", "color", literal(p2, "BLUE"), "tags", List.of("x", "y"))), message::toString);
  }

  @Nested
  class Collections {
    @Test
    void differentSizes() {
      // The size check fires even with index pairing.
      assertFalse(compare(List.of(1, 2), List.of(1), BY_INDEX));
      assertTrue(message.toString().startsWith("Size difference at /c: [1, 2] != [1]"), message::toString);
    }

    @Test
    void keyNotUniqueInSecondCollection() {
      final EPackage p = metamodel();
      // The name a occurs twice in the second list, so its key cannot identify one partner.
      assertFalse(compare(List.of(item(p, "a"), item(p, "b")), List.of(item(p, "a"), item(p, "a")), BY_NAME));
      assertTrue(message.toString().startsWith("Local id a is not unique at /c"), message::toString);
    }

    @Test
    void keyWithoutPartner() {
      final EPackage p = metamodel();
      // Key a has no counterpart in the second list, so the missing side is shown as null.
      assertFalse(compare(List.of(item(p, "a")), List.of(item(p, "b")), BY_NAME));
      assertTrue(message.toString().startsWith("Existence difference at /c[0]: "), message::toString);
      assertTrue(message.toString().trim().endsWith(" != null"), message::toString);
    }

    @Test
    void plainValuesComparedWithEquals() {
      assertTrue(compare(List.of("a"), List.of("a"), BY_INDEX));
      // Plain strings pair by index and compare by equals; only index 1 differs.
      assertFalse(compare(List.of("a", "b"), List.of("a", "c"), BY_INDEX));
      assertEquals("Collection element equality difference at /c[1]: b != c", message.toString().trim());
    }
  }

  @Nested
  class Objects {
    @Test
    void differentClassNames() {
      final EPackage p = metamodel();
      // An Item compared against an EClass object must stop at the type check.
      assertFalse(compare(item(p, "a"), F.createEClass()));
      assertTrue(message.toString().startsWith("Type difference at /o: "), message::toString);
    }

    @Test
    void differentEnumLiterals() {
      final EPackage p1 = metamodel();
      final EPackage p2 = metamodel();
      // The literals come from different metamodel copies, and the message shows their names, BLUE
      // and RED.
      assertFalse(compare(item(p1, "a", "color", literal(p1, "BLUE")), item(p2, "a", "color", literal(p2, "RED"))));
      assertEquals("Attribute value equality difference at /o/color: BLUE != RED", message.toString().trim());
    }

    @Test
    void manyValuedAttributeInAnotherOrder() {
      final EPackage p = metamodel();
      // Many-valued attribute values are compared in order and not paired by key, so a swap counts
      // as a difference.
      assertFalse(compare(item(p, "a", "tags", List.of("x", "y")), item(p, "a", "tags", List.of("y", "x"))));
      assertEquals("Attribute value equality difference at /o/tags: [x, y] != [y, x]", message.toString().trim());
    }

    @Test
    void referenceCycleEnds() {
      final EPackage p = metamodel();
      final EObject a1 = item(p, "a");
      final EObject a2 = item(p, "a");
      set(a1, "link", a1);
      set(a2, "link", a2);
      assertTrue(compare(a1, a2), message::toString);
    }

    @Test
    void objectMetAgainWithAnotherPartner() {
      final EPackage p = metamodel();
      final EObject x = item(p, "x");
      // The same object x appears twice on the left but pairs with two distinct objects on the
      // right. At index 1 it is already matched to the first partner.
      assertFalse(compare(List.of(x, x), List.of(item(p, "x"), item(p, "x")), BY_INDEX));
      assertTrue(message.toString().startsWith("EObject equality difference at /c[1]: "), message::toString);
      assertTrue(message.toString().contains(" already matched to "), message::toString);
    }
  }
}
