// Stand-in for the policy agent's SDK.
package com.bluejungle.destiny.agent.ipc;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Answers from this machine: its name, and the user running the JVM as the one logged in.
 */
public class OSWrapper implements IOSWrapper {

    /**
     * @return this machine's canonical host name, or localhost when it has none
     */
    public String getFQDN() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * @return the user running the JVM
     */
    public String[] getLoggedInUsers() {
        return new String[] { System.getProperty("user.name") };
    }
}
