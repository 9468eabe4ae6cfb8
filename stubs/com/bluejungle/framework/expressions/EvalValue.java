// Stand-in for the policy agent's SDK.
package com.bluejungle.framework.expressions;

/**
 * A value holding any object: a string, or an IMultivalue.
 */
public class EvalValue implements IEvalValue {

    private final Object value;

    private EvalValue(Object value) {
        this.value = value;
    }

    /**
     * @return a value holding that object
     */
    public static IEvalValue build(Object value) {
        return new EvalValue(value);
    }

    /**
     * @return the value held
     */
    public Object getValue() {
        return value;
    }
}
