// Stand-in for the policy agent's SDK.
package com.bluejungle.framework.expressions;

import java.io.Serializable;
import java.util.Collections;

/**
 * Several values in one.
 */
public interface IMultivalue extends Iterable<IEvalValue>, Serializable {

    /** A multi-value of none. */
    IMultivalue EMPTY = Multivalue.create(Collections.emptyList(), ValueType.STRING);
}
