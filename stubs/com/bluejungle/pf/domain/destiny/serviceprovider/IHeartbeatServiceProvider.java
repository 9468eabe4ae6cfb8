// Stand-in for the policy agent's SDK.
package com.bluejungle.pf.domain.destiny.serviceprovider;

import java.io.Serializable;

/**
 * A plug-in that takes part in the heartbeat with the policy server.
 */
public interface IHeartbeatServiceProvider {

    /**
     * @return the request to send with the heartbeat, or null for none
     */
    Serializable prepareRequest(String id);

    /**
     * Takes the server's answer to the request.
     */
    void processResponse(String id, String data);
}
