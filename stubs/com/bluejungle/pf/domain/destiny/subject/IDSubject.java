// Stand-in for the policy agent's SDK.
package com.bluejungle.pf.domain.destiny.subject;

/**
 * The subject of a policy, here a user.
 */
public interface IDSubject {

    /**
     * @return the subject's id
     */
    String getUid();
}
