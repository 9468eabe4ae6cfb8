/*
 * Carries the server's heartbeat answer as a table, where the attribute names give the columns and
 * each IDAndValues row holds one user's values in that same column order. It serializes itself by
 * hand through Externalizable: writeExternal writes the timestamp as a long and then the two lists
 * as objects, and readExternal must read them back in exactly that order. Externalizable builds
 * the object with the public no-argument constructor before it calls readExternal, so that
 * constructor has to stay.
 */
package com.cysatro.plugins.userattributes.dto;

import com.bluejungle.framework.expressions.IEvalValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The heartbeat answer: attribute names in column order, and each user's values
 */
public class UserAttributesResponseDTO implements Externalizable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    /**
     * Both lists start empty, so an instance made by the no-argument constructor gives empty lists
     * rather than null until readExternal replaces them.
     */
    private List<String> attributes = new ArrayList<String>();
    private List<IDAndValues> userInformation = new ArrayList<IDAndValues>();

    /**
     * Empty answer, to be filled by readExternal
     */
    public UserAttributesResponseDTO() {
    }

    /**
     * Answer of the attribute names in column order and each user's values, at the timestamp
     */
    public UserAttributesResponseDTO(long timestamp, List<String> attributes, List<IDAndValues> userInformation) {
        this.timestamp = timestamp;
        // The lists are kept as given, not copied, so a caller's later changes show through the
        // getters; writeExternal copies them only when it writes.
        this.attributes = attributes;
        this.userInformation = userInformation;
    }

    /**
     * @return time of the attribute information
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return attribute names in column order
     */
    public List<String> getAttributes() {
        return attributes;
    }

    /**
     * @return each user's values
     */
    public List<IDAndValues> getUserInformation() {
        return userInformation;
    }

    /**
     * Writes the timestamp, the attribute names and the users' values
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(timestamp);
        // Copying into an ArrayList means a known serializable class is always written; a subList
        // view of another list is not serializable and would throw NotSerializableException if
        // written directly.
        out.writeObject(new ArrayList<String>(attributes));
        out.writeObject(new ArrayList<IDAndValues>(userInformation));
    }

    /**
     * Reads what writeExternal wrote
     */
    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException {
        timestamp = in.readLong();
        try {
            // The casts are unchecked, so an element of the wrong type only fails later, where it
            // is used.
            attributes = (List<String>) in.readObject();
            userInformation = (List<IDAndValues>) in.readObject();
        } catch (ClassNotFoundException e) {
            // A class missing on the reading side is wrapped as an IOException, because this
            // override declares only IOException.
            throw new IOException(e);
        }
    }

    /**
     * A user's id and values, one per attribute column
     */
    public static class IDAndValues implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String userId;
        private final ArrayList<IEvalValue> values;

        /**
         * A user's values, one per attribute column
         */
        public IDAndValues(String userId, List<IEvalValue> values) {
            this.userId = userId;
            // The values are copied into a fresh ArrayList, so later changes to the caller's list
            // leave the row alone; a null list throws NullPointerException here.
            this.values = new ArrayList<IEvalValue>(values);
        }

        /**
         * @return the user's id
         */
        public String getUserId() {
            return userId;
        }

        /**
         * @return the user's values, one per attribute column
         */
        public List<IEvalValue> getValues() {
            // This returns the row's own list, so any change made through it changes the row.
            return values;
        }
    }
}
