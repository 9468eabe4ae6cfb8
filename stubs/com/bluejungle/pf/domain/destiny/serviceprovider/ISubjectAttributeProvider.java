// Stand-in for the policy agent's SDK.
package com.bluejungle.pf.domain.destiny.serviceprovider;

import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.pf.domain.destiny.subject.IDSubject;

/**
 * A plug-in that gives subjects' attributes while policies are evaluated.
 */
public interface ISubjectAttributeProvider {

    /**
     * @return the subject's value of the attribute
     */
    IEvalValue getAttribute(IDSubject subject, String attribute) throws ServiceProviderException;
}
