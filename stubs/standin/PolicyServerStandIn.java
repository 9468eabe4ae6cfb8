// Stand-in for the policy server's side of the heartbeat: answers from a CSV attribute table.
package standin;

import com.bluejungle.framework.expressions.EvalValue;
import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.framework.expressions.Multivalue;
import com.bluejungle.framework.expressions.ValueType;
import com.cysatro.plugins.userattributes.dto.UserAttributesRequestDTO;
import com.cysatro.plugins.userattributes.dto.UserAttributesResponseDTO;
import com.cysatro.plugins.userattributes.dto.UserAttributesResponseDTO.IDAndValues;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers a heartbeat request from a table: a line "id,attribute,...", then a line a user "userid,value,...";
 * a value holding ';' is a multi-value, an empty one is NULL.
 */
public class PolicyServerStandIn {

    /**
     * @return the answer for the users that the request names (all for "*"), as processResponse reads it
     */
    public static String answer(UserAttributesRequestDTO request, File table) throws IOException {
        List<String> lines = Files.readAllLines(table.toPath(), StandardCharsets.UTF_8);
        List<String> wanted = Arrays.asList(request.getUserIds());
        List<IDAndValues> users = new ArrayList<IDAndValues>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",", -1);
            if (!wanted.contains("*") && !wanted.contains(cells[0])) {
                continue;
            }
            List<IEvalValue> values = new ArrayList<IEvalValue>();
            for (String cell : Arrays.asList(cells).subList(1, cells.length)) {
                values.add(cell.isEmpty() ? IEvalValue.NULL : EvalValue.build(cell.contains(";")
                        ? Multivalue.create(Arrays.asList(cell.split(";")), ValueType.STRING) : cell));
            }
            users.add(new IDAndValues(cells[0], values));
        }
        List<String> attributes = Arrays.asList(lines.get(0).split(","));
        return encode(new UserAttributesResponseDTO(table.lastModified(), attributes.subList(1, attributes.size()),
                users));
    }

    /**
     * @return Base64 of the serialized bytes of a zip whose entry response.bin holds the serialized response
     */
    public static String encode(UserAttributesResponseDTO response) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        zos.putNextEntry(new ZipEntry("response.bin"));
        zos.write(serialize(response));
        zos.close();
        return Base64.getEncoder().encodeToString(serialize(zip.toByteArray()));
    }

    /**
     * @return the object's serialized bytes
     */
    public static byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        oos.writeObject(object);
        oos.close();
        return bytes.toByteArray();
    }
}
