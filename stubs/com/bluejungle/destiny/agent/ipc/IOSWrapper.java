// Stand-in for the policy agent's SDK.
package com.bluejungle.destiny.agent.ipc;

/**
 * What the agent knows of the operating system.
 */
public interface IOSWrapper {

    /**
     * @return this machine's fully qualified name
     */
    String getFQDN();

    /**
     * @return the ids of the users logged in
     */
    String[] getLoggedInUsers();
}
