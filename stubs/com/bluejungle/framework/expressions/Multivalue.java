// Stand-in for the policy agent's SDK.
package com.bluejungle.framework.expressions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A multi-value of values of one type.
 */
public class Multivalue implements IMultivalue {

    private final List<IEvalValue> values = new ArrayList<IEvalValue>();

    /**
     * @return a multi-value holding each of the objects as a value
     */
    public static IMultivalue create(Collection<?> objects, ValueType type) {
        // The type argument is ignored in this stub, unlike the SDK's Multivalue, which records it
        // as the type of its values.
        Multivalue multivalue = new Multivalue();
        for (Object object : objects) {
            multivalue.values.add(EvalValue.build(object));
        }
        return multivalue;
    }

    /**
     * @return the values, in order
     */
    public Iterator<IEvalValue> iterator() {
        return values.iterator();
    }
}
