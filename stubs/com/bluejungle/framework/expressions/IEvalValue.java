// Stand-in for the policy agent's SDK.
package com.bluejungle.framework.expressions;

import java.io.Serializable;

/**
 * A value that a policy evaluates.
 */
public interface IEvalValue extends Serializable {

    /** No value. */
    IEvalValue NULL = EvalValue.build(null);

    /**
     * @return the value held
     */
    Object getValue();
}
