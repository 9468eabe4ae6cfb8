/*
 * Runs UserAttributesClient the way the agent does, through init, prepareRequest, processResponse
 * and getAttribute. PolicyServerStandIn builds each answer from a small CSV table written to
 * table.csv in the working directory, and the file's modification time becomes the answer's
 * timestamp. The tests share files on disk: the client's properties file, which startAndRequest
 * rewrites and then restores, and whatever cache the client keeps, which cache reads back through
 * a second client.
 */
package com.cysatro.plugins.userattributes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.framework.expressions.IMultivalue;
import com.cysatro.plugins.userattributes.dto.UserAttributesRequestDTO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import standin.PolicyServerStandIn;

/**
 * The plug-in's jobs, run as the agent runs them, with answers from the policy server stand-in
 */
public class UserAttributesClientTest {

    private static final String ID = "UserAttributesPlugin";
    private static final String TABLE = "id,dept,title,groups\nalice,IT,Dev,a;b\nbob,HR\nann,\n";

    private final UserAttributesClient client = new UserAttributesClient();

    /**
     * OE_FILE_PATH picks portal (all users) or desktop (the logged-in user); other ids get no request
     */
    @Test
    public void startAndRequest() throws Exception {
        File props = new File(client.findInstallFolder() + UserAttributesClient.CLIENT_PROPS_FILE);
        // The shipped file's bytes are kept so that the finally block can put them back after the
        // test rewrites the file.
        byte[] shipped = Files.readAllBytes(props.toPath());
        try {
            // An OE_FILE_PATH that names an existing file, here the properties file itself, is
            // expected to give a request for all users, "*".
            setOEFilePath(props, props.getAbsolutePath());
            assertArrayEquals(new String[] { "*" }, request(client).getUserIds());
            setOEFilePath(props, props.getAbsolutePath() + ".missing");
            // A path that does not exist is expected to give the logged-in user, which the
            // OSWrapper stub reports as user.name.
            assertArrayEquals(new String[] { System.getProperty("user.name") }, request(client).getUserIds());
            assertNull(client.prepareRequest("other"));
        } finally {
            Files.write(props.toPath(), shipped);
        }
    }

    /**
     * Values come back as multi-values (NULL as an empty one), names match in any case, and what is unknown is NULL
     */
    @Test
    public void answerAndLookup() throws Exception {
        client.init();
        answer(client, TABLE, 1000000L);
        // Lookups are traced against TABLE. Alice's dept gives [IT], and "GROUPS" matches the
        // groups column despite its case. An unknown user or attribute gives NULL, and so does
        // bob's missing title cell. Ann's empty cell, NULL on the server side, comes back as an
        // empty list rather than NULL.
        assertEquals(asList("IT"), values(client, "alice", "dept"));
        assertEquals(asList("a", "b"), values(client, "alice", "GROUPS"));
        assertNull(values(client, "carol", "dept"));
        assertNull(values(client, "alice", "phone"));
        assertNull(values(client, "bob", "title"));
        assertEquals(asList(), values(client, "ann", "dept"));
    }

    /**
     * A new plug-in answers from userattributes.bin, and ignores an answer with the timestamp it has
     */
    @Test
    public void cache() throws Exception {
        client.init();
        answer(client, TABLE, 2000000L);
        // The second client gets no answer of its own, so finding "Dev" here shows that it loaded
        // what the first client stored.
        UserAttributesClient restarted = new UserAttributesClient();
        restarted.init();
        assertEquals(asList("Dev"), values(restarted, "alice", "title"));
        // Same timestamp, changed data: "Dev" must remain, so an answer with the timestamp already
        // held is expected to be skipped.
        answer(restarted, TABLE.replace("Dev", "Ops"), 2000000L);
        assertEquals(asList("Dev"), values(restarted, "alice", "title"));
    }

    /**
     * An answer that is no serialized byte[], or no Base64, changes nothing
     */
    @Test
    public void refusedAnswers() throws Exception {
        client.init();
        // Each test uses its own timestamp, so that a cache left by an earlier test cannot make
        // this answer look already held and skipped.
        answer(client, TABLE, 3000000L);
        // This is valid Base64 of a serialized String, not of a byte[].
        client.processResponse(ID, Base64.getEncoder().encodeToString(PolicyServerStandIn.serialize("text")));
        client.processResponse(ID, "no Base64 here!");
        assertEquals(asList("IT"), values(client, "alice", "dept"));
    }

    /**
     * unwrapSerialized gives back the object, or null for garbage
     */
    @Test
    public void unwrapSerialized() throws Exception {
        ArrayList<String> list = new ArrayList<String>(asList("a", "b"));
        String encoded = Base64.getEncoder().encodeToString(PolicyServerStandIn.serialize(list));
        assertEquals(list, UserAttributesClient.unwrapSerialized(encoded));
        assertNull(UserAttributesClient.unwrapSerialized("garbage"));
    }

    private static void setOEFilePath(File props, String path) throws Exception {
        // ISO-8859-1 is the encoding Properties.load(InputStream) reads. The file is overwritten
        // to hold this one key only.
        Files.write(props.toPath(), ("OE_FILE_PATH=" + path).getBytes(StandardCharsets.ISO_8859_1));
    }

    private static UserAttributesRequestDTO request(UserAttributesClient plugin) {
        // init runs before every request, so the client rereads the properties file after
        // setOEFilePath has changed it.
        plugin.init();
        return (UserAttributesRequestDTO) plugin.prepareRequest(ID);
    }

    private static void answer(UserAttributesClient plugin, String table, long timestamp) throws Exception {
        File file = new File("table.csv");
        Files.write(file.toPath(), table.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(timestamp);
        // The answer is always built for "*", so every table row is included whatever the client
        // itself asked for.
        UserAttributesRequestDTO all = new UserAttributesRequestDTO(0, "host", new String[] { "*" });
        plugin.processResponse(ID, PolicyServerStandIn.answer(all, file));
    }

    private static List<Object> values(UserAttributesClient plugin, String user, String attribute) throws Exception {
        // IDSubject has the single method getUid, so a lambda can stand in for the subject.
        IEvalValue value = plugin.getAttribute(() -> user, attribute);
        // NULL is compared by identity, so only that one instance counts as unknown; every other
        // value is cast to IMultivalue and would throw ClassCastException if it held anything
        // else.
        if (value == IEvalValue.NULL) {
            return null;
        }
        List<Object> values = new ArrayList<Object>();
        for (IEvalValue v : (IMultivalue) value.getValue()) {
            values.add(v.getValue());
        }
        return values;
    }
}
