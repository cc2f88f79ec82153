/*
 * Builds a one-class Ecore metamodel in memory and two resources, each holding one Product
 * instance that differs only in price. It hands both to SimpleEMFModelComparator.compare together
 * with a StringBuffer. It then prints the boolean result first and then whatever text the
 * comparison appended to the buffer.
 */
package io.github.dortaro.emfmodelfuzzer;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Plays the caller: two in-memory models of a tiny metamodel that differ in one price.
 */
public class Example {
  public static void main(final String[] args) {
    final EClass product = EcoreFactory.eINSTANCE.createEClass();
    product.setName("Product");
    final EPackage shop = EcoreFactory.eINSTANCE.createEPackage();
    shop.setName("shop");
    // The package holds the class, so it has a named home, before the attributes are attached to
    // it.
    shop.getEClassifiers().add(product);
    product.getEStructuralFeatures().add(attribute("name", EcorePackage.Literals.ESTRING));
    product.getEStructuralFeatures().add(attribute("price", EcorePackage.Literals.EINT));
    // Both resources are built from the same EClass, so the two models share one metamodel and
    // differ only in the price value, 3 against 4.
    final Resource expected = resource(product, "pen", 3);
    final Resource actual = resource(product, "pen", 4);
    // Receives the difference text that compare appends; it is printed after the result line.
    final StringBuffer message = new StringBuffer();
    System.out.println(new SimpleEMFModelComparator().compare(expected, actual, message));
    System.out.print(message);
  }

  private static EAttribute attribute(final String name, final EDataType type) {
    final EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
    attribute.setName(name);
    attribute.setEType(type);
    return attribute;
  }

  private static Resource resource(final EClass product, final String name, final int price) {
    // EcoreUtil.create gives a dynamic EObject of the class, whose features are set reflectively
    // by name below.
    final EObject pen = EcoreUtil.create(product);
    pen.eSet(product.getEStructuralFeature("name"), name);
    // The int is boxed to an Integer, which matches the EINT attribute type.
    pen.eSet(product.getEStructuralFeature("price"), price);
    // A ResourceImpl with no URI keeps the model purely in memory.
    final Resource resource = new ResourceImpl();
    resource.getContents().add(pen);
    return resource;
  }
}
