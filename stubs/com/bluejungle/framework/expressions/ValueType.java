// Stand-in for the policy agent's SDK.
package com.bluejungle.framework.expressions;

/**
 * The type of a value.
 */
public enum ValueType {
    /**
     * The SDK's ValueType has more types than STRING.
     */
    STRING
}
