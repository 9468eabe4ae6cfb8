// Stand-in for the policy agent's SDK.
package com.bluejungle.destiny.agent.controlmanager;

/**
 * The kind of machine that the agent runs on.
 */
public enum AgentTypeEnum {
    DESKTOP, PORTAL
}
