/*
 * Compares two EMF resources structurally and writes a readable line for each difference it finds
 * into a StringBuffer. The resource entry point hands the root contents to the collection
 * comparison. That comparison pairs elements by a local id and recurses into EObject pairs. The
 * EObject comparison checks the type name and then walks every structural feature, recursing back
 * into the collection or EObject comparison. One traversedElements map, created per resource
 * comparison and passed down every call, records which expected object was paired with which
 * actual object.
 */
package io.github.dortaro.emfmodelfuzzer;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Functions.Function2;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

@SuppressWarnings("all")
public class SimpleEMFModelComparator {
  /**
   * Returns true only if no difference was found. Each call starts a fresh traversedElements map,
   * so pairings from one comparison never leak into another.
   */
  public boolean compare(final Resource expected, final Resource actual, final StringBuffer message) {
    final EList<EObject> expectedContents = expected.getContents();
    final EList<EObject> actualContents = actual.getContents();
    // Keys are objects from the expected side and values their actual counterparts. The map
    // doubles as the visited set that stops recursion on cyclic references.
    final HashMap<EObject, EObject> traversedElements = new HashMap<EObject, EObject>();
    // Elements are matched by their position in the collection
    final Function2<Integer, Object, Object> _function = (Integer i, Object o) -> {
      return i;
    };
    return this.compare("/contents", expectedContents, actualContents, traversedElements, message, _function);
  }
  
  /**
   * Takes Void so it can only ever receive null.
   */
  private String displayNull(final Void o) {
    return "null";
  }
  
  private String displayObject(final Object o) {
    return o.toString();
  }
  
  /**
   * Elements go back through toDisplayString, so nested collections render recursively, for
   * example [1, [2, 3]].
   */
  private String displayCollection(final Collection<?> o) {
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("[");
    final Function1<Object, String> _function = (Object it) -> {
      return this.toDisplayString(it);
    };
    Iterable<String> _map = IterableExtensions.map(o, _function);
    String _join = IterableExtensions.join(_map, ", ");
    _builder.append(_join);
    _builder.append("]");
    return _builder.toString();
  }
  
  /**
   * A size mismatch returns false at once without comparing any elements. Otherwise the actual
   * elements are indexed by local id, and each expected element is looked up by its own id.
   */
  public boolean compare(final String path, final Collection<?> c1, final Collection<?> c2, final Map<EObject, EObject> traversedElements, final StringBuffer message, final Function2<? super Integer, ? super Object, ?> localIdGetter) {
    final int size1 = c1.size();
    final int size2 = c2.size();
    boolean _notEquals = (size1 != size2);
    if (_notEquals) {
      StringConcatenation _builder = new StringConcatenation();
      _builder.append("Size difference at ");
      _builder.append(path);
      _builder.append(": ");
      String _displayString = this.toDisplayString(c1);
      _builder.append(_displayString);
      _builder.append(" != ");
      String _displayString_1 = this.toDisplayString(c2);
      _builder.append(_displayString_1);
      _builder.newLineIfNotEmpty();
      message.append(_builder);
      return false;
    }
    boolean ret = true;
    {
      int i = 0;
      // Indexing the actual side first lets lookup be by id rather than by iteration order. With
      // the positional getter the ids are 0..n-1 and can never collide.
      final HashMap<Object, Object> localIdToElement = new HashMap<Object, Object>();
      for (final Object e2 : c2) {
        {
          final Object localId = localIdGetter.apply(Integer.valueOf(i++), e2);
          boolean _containsKey = localIdToElement.containsKey(localId);
          // A repeated id would make lookup ambiguous, so the whole collection is rejected rather
          // than compared.
          if (_containsKey) {
            StringConcatenation _builder_1 = new StringConcatenation();
            _builder_1.append("Local id ");
            _builder_1.append(localId);
            _builder_1.append(" is not unique at ");
            _builder_1.append(path);
            _builder_1.append(": in ");
            _builder_1.append(c2);
            _builder_1.newLineIfNotEmpty();
            message.append(_builder_1);
            return false;
          }
          localIdToElement.put(localId, e2);
        }
      }
      int i_1 = 0;
      for (final Object e1 : c1) {
        {
          // This is null either when no actual element has the same id or when the matching actual
          // element is null itself. Both cases go through the existence check below.
          final Object e2_1 = localIdToElement.get(localIdGetter.apply(Integer.valueOf(i_1), e1));
          StringConcatenation _builder_2 = new StringConcatenation();
          _builder_2.append(path);
          _builder_2.append("[");
          _builder_2.append(i_1);
          _builder_2.append("]");
          final String newPath = _builder_2.toString();
          boolean _or = false;
          // If either side is null the pair is judged only by Objects.equal. Two nulls are equal,
          // and one null produces an existence difference. This also keeps e1.equals below from
          // being called on null.
          boolean _equals = Objects.equal(e1, null);
          if (_equals) {
            _or = true;
          } else {
            boolean _equals_1 = Objects.equal(e2_1, null);
            _or = _equals_1;
          }
          if (_or) {
            final boolean elementEqual = Objects.equal(e1, e2_1);
            ret = (ret && elementEqual);
            if (elementEqual) {
            } else {
              StringConcatenation _builder_3 = new StringConcatenation();
              _builder_3.append("Existence difference at ");
              _builder_3.append(newPath);
              _builder_3.append(": ");
              String _displayString_2 = this.toDisplayString(e1);
              _builder_3.append(_displayString_2);
              _builder_3.append(" != ");
              String _displayString_3 = this.toDisplayString(e2_1);
              _builder_3.append(_displayString_3);
              _builder_3.newLineIfNotEmpty();
              message.append(_builder_3);
            }
          } else {
            boolean _and = false;
            // Recursion happens only when both sides are EObjects. A mixed pair such as an EObject
            // against a String falls through to plain equals and is reported.
            if (!(e1 instanceof EObject)) {
              _and = false;
            } else {
              _and = (e2_1 instanceof EObject);
            }
            if (_and) {
              // Because && short-circuits, once ret is false the recursive call is skipped.
              // Subtrees of later elements are then neither compared nor recorded in
              // traversedElements.
              ret = (ret && 
                this.compare(newPath, ((EObject) e1), ((EObject) e2_1), traversedElements, message, localIdGetter));
            } else {
              final boolean _equals_2 = e1.equals(e2_1);
              ret = (ret && _equals_2);
              if (_equals_2) {
              } else {
                StringConcatenation _builder_4 = new StringConcatenation();
                _builder_4.append("Collection element equality difference at ");
                _builder_4.append(newPath);
                _builder_4.append(": ");
                String _displayString_4 = this.toDisplayString(e1);
                _builder_4.append(_displayString_4);
                _builder_4.append(" != ");
                String _displayString_5 = this.toDisplayString(e2_1);
                _builder_4.append(_displayString_5);
                _builder_4.newLineIfNotEmpty();
                message.append(_builder_4);
              }
            }
          }
          // The index is advanced last so that the id lookup and newPath above both use the same
          // position.
          i_1++;
        }
      }
    }
    return ret;
  }
  
  /**
   * Returns false immediately on a conflicting earlier pairing or a type-name mismatch. Otherwise
   * every feature is compared and differences are appended as they are found.
   */
  public boolean compare(final String path, final EObject eo1, final EObject eo2, final Map<EObject, EObject> traversedElements, final StringBuffer message, final Function2<? super Integer, ? super Object, ?> localIdGetter) {
    // An expected object seen before passes only if it is being paired with the same actual object
    // again. This ends cycles and checks that shared references on both sides point consistently.
    boolean _containsKey = traversedElements.containsKey(eo1);
    if (_containsKey) {
      final EObject matchedElement = traversedElements.get(eo1);
      boolean _equals = Objects.equal(matchedElement, eo2);
      if (_equals) {
        return true;
      } else {
        StringConcatenation _builder = new StringConcatenation();
        _builder.append("EObject equality difference at ");
        _builder.append(path);
        _builder.append(": ");
        String _displayString = this.toDisplayString(eo1);
        _builder.append(_displayString);
        _builder.append(" already matched to ");
        String _displayString_1 = this.toDisplayString(traversedElements.get(eo1));
        _builder.append(_displayString_1);
        _builder.append(" != ");
        String _displayString_2 = this.toDisplayString(eo2);
        _builder.append(_displayString_2);
        _builder.newLineIfNotEmpty();
        message.append(_builder);
        return false;
      }
    } else {
      // The pair is recorded before any feature is visited, so a reference cycle back to eo1 stops
      // at the check above. It stays recorded even if the type check below fails.
      traversedElements.put(eo1, eo2);
    }
    // Only simple class names are compared, so EClasses with equal names from different packages
    // count as the same type.
    final boolean _equals_1 = eo1.eClass().getName().equals(eo2.eClass().getName());
    final boolean typeDifference = (!_equals_1);
    if (typeDifference) {
      StringConcatenation _builder_1 = new StringConcatenation();
      _builder_1.append("Type difference at ");
      _builder_1.append(path);
      _builder_1.append(": ");
      String _displayString_3 = this.toDisplayString(eo1);
      _builder_1.append(_displayString_3);
      _builder_1.append(" != ");
      String _displayString_4 = this.toDisplayString(eo2);
      _builder_1.append(_displayString_4);
      _builder_1.newLineIfNotEmpty();
      message.append(_builder_1);
      return false;
    }
    boolean ret = true;
    // Features come from eo1's class. The matching feature on eo2 is looked up by name, which
    // relies on the type-name check above.
    final EList<EStructuralFeature> features = eo1.eClass().getEAllStructuralFeatures();
    for (final EStructuralFeature feature : features) {
      {
        final Object v1 = eo1.eGet(feature);
        final Object v2 = eo2.eGet(eo2.eClass().getEStructuralFeature(feature.getName()));
        StringConcatenation _builder_2 = new StringConcatenation();
        _builder_2.append(path);
        _builder_2.append("/");
        String _name = feature.getName();
        _builder_2.append(_name);
        final String newPath = _builder_2.toString();
        boolean _or = false;
        boolean _equals_2 = Objects.equal(v1, null);
        if (_equals_2) {
          _or = true;
        } else {
          boolean _equals_3 = Objects.equal(v2, null);
          _or = _equals_3;
        }
        // This null guard works the same way as the one in the collection comparison. Both null is
        // equal, and exactly one null reports an existence difference.
        if (_or) {
          final boolean valuesEqual = Objects.equal(v1, v2);
          ret = (ret && valuesEqual);
          if (valuesEqual) {
          } else {
            StringConcatenation _builder_3 = new StringConcatenation();
            _builder_3.append("Existence difference at ");
            _builder_3.append(newPath);
            _builder_3.append(": ");
            String _displayString_5 = this.toDisplayString(v1);
            _builder_3.append(_displayString_5);
            _builder_3.append(" != ");
            String _displayString_6 = this.toDisplayString(v2);
            _builder_3.append(_displayString_6);
            _builder_3.newLineIfNotEmpty();
            message.append(_builder_3);
          }
        } else {
          if ((feature instanceof EAttribute)) {
            boolean _xblockexpression = false;
            {
              boolean equal = false;
              // Enum literals are compared by their literal string, so two EEnumLiteral objects
              // with the same literal are equal even when they are different instances. Other
              // attribute values use equals, so a many-valued attribute compares its whole list at
              // once.
              if (((v1 instanceof EEnumLiteral) && (v2 instanceof EEnumLiteral))) {
                equal = ((EEnumLiteral) v1).getLiteral().equals(((EEnumLiteral) v2).getLiteral());
              } else {
                equal = v1.equals(v2);
              }
              _xblockexpression = equal;
            }
            final boolean valuesEqual_1 = _xblockexpression;
            ret = (ret && valuesEqual_1);
            if (valuesEqual_1) {
            } else {
              StringConcatenation _builder_4 = new StringConcatenation();
              _builder_4.append("Attribute value equality difference at ");
              _builder_4.append(newPath);
              _builder_4.append(": ");
              String _displayString_7 = this.toDisplayString(v1);
              _builder_4.append(_displayString_7);
              _builder_4.append(" != ");
              String _displayString_8 = this.toDisplayString(v2);
              _builder_4.append(_displayString_8);
              _builder_4.newLineIfNotEmpty();
              message.append(_builder_4);
            }
          } else {
            // Non-attribute features are references. A many-valued reference is compared as a
            // collection using the same local-id getter, and a single-valued one is compared as an
            // EObject.
            boolean _isMany = feature.isMany();
            if (_isMany) {
              ret = (ret && 
                this.compare(newPath, ((Collection<?>) v1), ((Collection<?>) v2), traversedElements, message, localIdGetter));
            } else {
              ret = (ret && 
                this.compare(newPath, ((EObject) v1), ((EObject) v2), traversedElements, message, localIdGetter));
            }
          }
        }
      }
    }
    return ret;
  }
  
  /**
   * Collections are checked first so they render element by element. Null gets a fixed text, and
   * any other object uses toString.
   */
  private String toDisplayString(final Object o) {
    if (o instanceof Collection) {
      return this.displayCollection((Collection<?>)o);
    } else if (o == null) {
      return this.displayNull((Void)null);
    } else if (o != null) {
      return this.displayObject(o);
    } else {
      throw new IllegalArgumentException("Unhandled parameter types: " +
        Arrays.<Object>asList(o).toString());
    }
  }
}
