/*
 * Holds one heartbeat request as an immutable serializable value: the timestamp, host name and
 * user ids are set once in the constructor and never changed. The timestamp has no getter, so only
 * serialization carries it onward.
 */
package com.cysatro.plugins.userattributes.dto;

import java.io.Serializable;

/**
 * The heartbeat request: the agent's last timestamp, its host and the users whose attributes it wants
 */
public class UserAttributesRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long timestamp;
    private final String hostName;
    private final String[] userIds;

    /**
     * Request for the users' attributes ("*" for all) newer than the timestamp
     */
    public UserAttributesRequestDTO(long timestamp, String hostName, String[] userIds) {
        this.timestamp = timestamp;
        this.hostName = hostName;
        // The array is kept as given, not copied, so later changes the caller makes to it show
        // through getUserIds.
        this.userIds = userIds;
    }

    /**
     * @return name of the agent's host
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @return users whose attributes are wanted, or "*" for all
     */
    public String[] getUserIds() {
        return userIds;
    }
}
