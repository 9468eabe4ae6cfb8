/*
 * Supplies per-user attribute values to the policy agent from an in-memory cache that is refreshed
 * through heartbeat exchanges with a server. init sets the host name, agent type, install folder
 * and plugin properties, then reloads the last saved response from userattributes.bin.
 * prepareRequest sends the last applied timestamp and a user list. processResponse decodes a
 * base64 byte array, writes it as a zip, extracts response.bin, and passes the object read from it
 * to update and saveToDisk. update and getAttribute share the two maps under the instance lock,
 * and init must run first because the other methods use the static fields it sets.
 */
package com.cysatro.plugins.userattributes;

import com.bluejungle.destiny.agent.controlmanager.AgentTypeEnum;
import com.bluejungle.destiny.agent.ipc.IOSWrapper;
import com.bluejungle.destiny.agent.ipc.OSWrapper;
import com.bluejungle.framework.comp.ComponentManagerFactory;
import com.bluejungle.framework.expressions.EvalValue;
import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.framework.expressions.IMultivalue;
import com.bluejungle.framework.expressions.Multivalue;
import com.bluejungle.framework.expressions.ValueType;
import com.bluejungle.pf.domain.destiny.serviceprovider.IHeartbeatServiceProvider;
import com.bluejungle.pf.domain.destiny.serviceprovider.ISubjectAttributeProvider;
import com.bluejungle.pf.domain.destiny.serviceprovider.ServiceProviderException;
import com.bluejungle.pf.domain.destiny.subject.IDSubject;
import com.cysatro.plugins.userattributes.dto.UserAttributesRequestDTO;
import com.cysatro.plugins.userattributes.dto.UserAttributesResponseDTO;
import com.cysatro.plugins.userattributes.helper.OSUtils;
import com.cysatro.plugins.userattributes.helper.PropertyLoader;
import com.cysatro.plugins.userattributes.helper.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for processing attribute request and response
 */
public class UserAttributesClient implements IHeartbeatServiceProvider, ISubjectAttributeProvider {

    /**
     * Zero means nothing has been applied yet, so update never skips the first response; every
     * request carries this value.
     */
    private long timestamp = 0; // last timestamp received from the server
    /**
     * The static fields below are set only in init and are shared by every instance of the class.
     */
    private static String hostName;

    private IOSWrapper osWrapper = (IOSWrapper) ComponentManagerFactory.getComponentManager().getComponent(
            OSWrapper.class);

    /**
     * Decides whether prepareRequest sends the logged-in users or the single wildcard "*".
     */
    private static AgentTypeEnum agentType;

    // multi-value array of user attributes. Index is column
    private Map<String, IEvalValue[]> users = new HashMap<String, IEvalValue[]>();
    /**
     * Maps a lowercased attribute name to its column index in each users array; update always
     * rebuilds it together with users, so the indexes match the rows.
     */
    private Map<String, Integer> attrToIndexMap = new HashMap<String, Integer>();

    private static final Log log = LogFactory.getLog(UserAttributesClient.class.getName());

    private static String installloc;
	/**
	 * Holds the most recently decoded payload; each response overwrites it, and it stays
	 * referenced after processResponse returns.
	 */
	private static byte[] bytes;

    Runtime runtime = Runtime.getRuntime();

    /**
     * Stays null until init loads the properties file.
     */
    public static Properties PLUGIN_PROPS = null;

    /**
     * Appended directly to installloc, which ends with a separator; for example "/opt/agent/"
     * gives "/opt/agent/jservice/config/UserAttributesClient.properties".
     */
    public static final String CLIENT_PROPS_FILE = "jservice/config/UserAttributesClient.properties";

	public static final String MIN_SERVER_MODE_MEMORY = "MINIMUM_SERVER_MODE_MEMORY";

    /**
     * Initialize and load any persisted attribute information from disk
     */
    public void init() {
        log.info("UserAttributesClient Plugin Initializing");
        // The fully qualified host name is sent with every request.
        hostName = osWrapper.getFQDN();
        // setting the default Agent Type as Portal and then
        // changing to desktop if OE is not installed
        agentType = AgentTypeEnum.PORTAL;
        installloc = findInstallFolder();
        PLUGIN_PROPS = PropertyLoader.loadProperties(installloc + CLIENT_PROPS_FILE);

        // If OE_FILE_PATH is missing or the file it names does not exist, the agent is treated as
        // DESKTOP; otherwise it stays PORTAL.
        if (!isOEInstalled(PLUGIN_PROPS.getProperty("OE_FILE_PATH"))) {
            agentType = AgentTypeEnum.DESKTOP;
        }

        try {
            loadFromDisk();
        } catch (FileNotFoundException e) {
            log.info("No cached attribute information stored on disk");
        } catch (IOException e) {
            log.error("Unable to load attributes information from disk", e);
        }
    }

	/**
	 * Checking whether OE is there in PC
	 *
	 * @param sOEPath
	 *            file path of OE
	 * @return True if OE installed
	 */
    private boolean isOEInstalled(String sOEPath) {

        // A missing property counts as not installed, so the agent falls back to DESKTOP.
        if (sOEPath == null) {
            log.warn("OE File path is not configure, please check");
            return false;
        }

        File oeFile = new File(sOEPath);
        if (oeFile.exists()) {
            log.info("OE installed on this machine");
            return true;
        }

        return false;
    }

    @Override
    public Serializable prepareRequest(String id) {
        // Only this id gets a request; any other id receives null.
        if ("UserAttributesPlugin".equals(id)) {
            String[] currentUsers = null;
            if (agentType == AgentTypeEnum.DESKTOP) {
                currentUsers = currentUserIds();
            } else {
                // A portal agent asks for all users with a single "*" entry rather than naming
                // users.
                currentUsers = new String[1];
                currentUsers[0] = "*";
            }
            return new UserAttributesRequestDTO(timestamp, hostName, currentUsers);
        }
        return null;
    }

    @Override
    public void processResponse(String id, String data) {
        // data must be non-null because its length is read before anything else.
        log.info("Start processing response from Server with data length " + data.length() + " with memory "
                + runtime.totalMemory() / (1024 * 1024));
		// Returns null on any decode failure or on any serialized type other than byte[], and the
		// branch below then skips all processing.
		bytes = unwrapSerializedBytes(data);

        // reading attribute values received from the server
        log.info("After serialized memory " + runtime.maxMemory() / (1024 * 1024));

        data = null;
	if (bytes == null && log.isInfoEnabled()) {
		log.info("Server Response : bytes is null");
        }

		if (bytes != null) {

			final String compressedFilePath = installloc + "/jservice/compressdata.zip";
            final String extractToPath = installloc + "/jservice/";
            final String filePath = installloc + "/jservice/response.bin";

            // writing the compressed response data to compressdata.zip file in jservice directory
			File file = new File(compressedFilePath);
            // If the write fails, the method returns before extraction, so neither the maps nor
            // the saved cache are touched.
            try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(bytes);

            } catch (IOException e) {
                log.error("Exception in writing the compressed response to the file:", e);
                return;
            }

            // call uncompressfiles function to extract the response.bin and save in the jservice directory
            Utils.UncompressFiles(extractToPath, file);
            // call the readData method to read the content in the response.bin and returns the object
            Object obj = Utils.readData(filePath);

            // writing the attribute values to userattributes.bin file
            if ("UserAttributesPlugin".equals(id)) {
				// With nothing read, the cache and the timestamp keep their current values.
				if (obj == null) {
                    return;
                }
                // The object must be a UserAttributesResponseDTO; any other type throws
                // ClassCastException out of this method.
                UserAttributesResponseDTO response = (UserAttributesResponseDTO) obj;
                update(response);
                try {
                    // Runs even when update skipped the response for having the same timestamp, so
                    // the file is rewritten with identical content.
                    saveToDisk(response);
                } catch (IOException e) {
                    log.error("Failed to save attribute information to disk", e);
                }
            }
        }

    }

    /**
     * Synchronized with getAttribute, so a lookup never sees the maps halfway through being
     * cleared and refilled.
     */
    private synchronized void update(UserAttributesResponseDTO response) {

        if (response == null) {
            return;
        }

        // ignore this information because it corresponds to the same timestamp
        if (timestamp > 0 && timestamp == response.getTimestamp()) {
            log.info("Ignore update since last sync time stamp is same");
            return;
        }

        timestamp = response.getTimestamp();

        // The response replaces the cache entirely; users missing from it disappear, and nothing
        // is merged.
        attrToIndexMap.clear();
        users.clear();

        // reverse map names to index for quick access
        int i = 0;
        for (String attribute : response.getAttributes()) {
            // The order of getAttributes sets the column; for example, ["Dept","Title"] gives
            // dept→0 and title→1. Names that differ only in case collapse, and the later one wins.
            attrToIndexMap.put(attribute.toLowerCase(), i++);
        }

        // copy over the user/attr info
        for (UserAttributesResponseDTO.IDAndValues idAndVal : response.getUserInformation()) {
            // User ids are keyed exactly as sent, with case kept, unlike attribute names; for a
            // repeated id, the last row wins.
            users.put(idAndVal.getUserId(),
                    idAndVal.getValues().toArray(new IEvalValue[idAndVal.getValues().size()]));
        }
        log.info("User/s Map size " + users.size());

    }

    private void saveToDisk(UserAttributesResponseDTO response) throws IOException, FileNotFoundException {
        ObjectOutput oos = null;
        try {
            oos = getOutputStream();
            // The finally block closes the stream even when writeExternal throws, so the file
            // handle is not leaked.
            response.writeExternal(oos);
        } finally {
            if (oos != null) {
                oos.close();
            }
        }
    }

    /**
     * Load persisted attribute information
     * 
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void loadFromDisk() throws IOException, FileNotFoundException {
        UserAttributesResponseDTO response = new UserAttributesResponseDTO();
        ObjectInput ois = null;
        try {
            ois = getInputStream();
            // Reads the format that saveToDisk wrote; if reading throws, update is never reached,
            // and the empty maps set at construction stay in place.
            response.readExternal(ois);
            update(response);
        } finally {
            if (ois != null) {
                ois.close();
            }
        }
    }

    @Override
    public synchronized IEvalValue getAttribute(IDSubject subj, String attribute) throws ServiceProviderException {
        // PEP requesting a value for user id and attribute name
        log.info("Memory before getAttribute " + runtime.totalMemory() / (1024 * 1024));
        String id = subj.getUid();
        // The lookup matches the uid exactly, so a difference in case means the user is not found.
        IEvalValue[] values = users.get(subj.getUid());
        IEvalValue val = null;

        // nothing known about this user
        if (values == null) {
            log.debug("No attributes recorded for user " + id);
            return IEvalValue.NULL;
        }

        // Lowercasing makes attribute lookup case-insensitive to match the keys built in update; a
        // null attribute throws NullPointerException here.
        Integer index = attrToIndexMap.get(attribute.toLowerCase());

        // cache does not know attribute
        if (index == null) {
            log.debug(new StringBuilder("Attribute ").append(attribute).append(" unknown for user ").append(id));
            return IEvalValue.NULL;
        }

        // attribute does not have a value for this user
        if (index >= values.length) {
            log.debug(new StringBuilder("Attribute ").append(attribute).append(" invalid for user ").append(id));
            return IEvalValue.NULL;
        }

        // good to go. Result known
        val = values[index];

        // multi-value or single value
        if (val.getValue() instanceof IMultivalue) {
            StringBuilder sb = new StringBuilder("User Multi ").append(id).append(": ").append(attribute).append("=");
            boolean first = true;
            for (IEvalValue v : (IMultivalue) val.getValue()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append((String) v.getValue());
            }
            log.debug(sb.toString());
        } else {
            log.debug(new StringBuilder("User ").append(id).append(": ").append(attribute).append("=")
                    .append((String) val.getValue()));

		ArrayList<String> list = new ArrayList<String>();
            // Single values are always returned wrapped as a multivalue: a null value becomes an
            // empty multivalue, and "Sales" becomes a one-element string multivalue.
            if (val.getValue() == null) {
                val = EvalValue.build(IMultivalue.EMPTY);
            } else {
                list.add((String) val.getValue());
                val = EvalValue.build(Multivalue.create(list, ValueType.STRING));
            }
        }

        log.info("Memory after getAttribute " + runtime.totalMemory() / (1024 * 1024));
        return val;
    }

    private ObjectInput getInputStream() throws IOException, FileNotFoundException {
        return new ObjectInputStream(new FileInputStream(getStoreFileName()));
    }

    private ObjectOutput getOutputStream() throws IOException, FileNotFoundException {
        return new ObjectOutputStream(new FileOutputStream(getStoreFileName()));
    }

    private String getStoreFileName() {
        // The path is resolved against the process working directory, not the install folder, so
        // the cache location depends on where the agent was started.
        return new File("userattributes.bin").getAbsolutePath();
    }

    /**
     * Get list of current logged in user ids
     * 
     * @return logged in user ids
     */
    private String[] currentUserIds() {
        return osWrapper.getLoggedInUsers();
    }

    /**
     * Utility method to unserialize any given base64 encoded serialized object
     * 
     * @param encoded
     * @return the deserialized object, or null on failure
     */
    public static Serializable unwrapSerialized(final String encoded) {
        Serializable ret = null;
        ObjectInputStream ois = null;
        try {
            // The MIME decoder accepts line breaks in the base64 text; on any failure, the whole
            // encoded input is logged and null is returned.
            ois = new ObjectInputStream(Base64.getMimeDecoder().wrap(new ByteArrayInputStream(encoded.getBytes())));
            ret = (Serializable) ois.readObject();
        } catch (IOException e) {
            log.info(encoded, e);
        } catch (ClassNotFoundException e) {
            log.info(encoded, e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ignore) {
                    // ignore if stream could not be closed
                }
            }
        }
        return ret;
    }

    /**
     * Unserialize a base64 encoded serialized byte array
     * 
     * @param encoded
     * @return the deserialized byte array, or null on failure
     */
    private static byte[] unwrapSerializedBytes(final String encoded) {
        byte[] ret = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(Base64.getMimeDecoder().wrap(new ByteArrayInputStream(encoded.getBytes()))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any class descriptor other than byte[] is rejected; InvalidClassException is
                    // an IOException, so the catch below turns it into a null result.
                    if (!byte[].class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
                    }
                    return super.resolveClass(desc);
                }
            };
            ret = (byte[]) ois.readObject();
        } catch (IOException e) {
            log.info(encoded, e);
        } catch (ClassCastException e) {
            // a String is read without resolveClass
            log.info(encoded, e);
        } catch (ClassNotFoundException e) {
            log.info(encoded, e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ignore) {
                    // ignore if stream could not be closed
                }
            }
        }
        return ret;
    }

    /**
     * Utility method to find the installation folder of the agent
     * 
     * @return installation folder path
     */
    public String findInstallFolder() {
        // finding the absolute path of the JAR file
        String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            // The code source path is URL-encoded, so escapes such as %20 for spaces must be
            // decoded before searching it.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            log.error("Exeception while decoding the path:", e);
        }
        // If the jar does not sit under "jservice/jar", endIndex is -1 and the substring below
        // throws StringIndexOutOfBoundsException.
        int endIndex = path.indexOf("jservice/jar");
        if (OSUtils.isWindows()) {
            // On Windows the URL path looks like "/C:/Agent/jservice/jar/x.jar"; dropping the
            // leading slash gives "C:/Agent/".
            path = path.substring(1, endIndex);
        } else {
            path = path.substring(0, endIndex);
        }
        return path;
    }

}
