// Stand-in for the policy agent that loads the plug-in: one heartbeat, then attribute look-ups.
package standin;

import com.bluejungle.framework.expressions.IEvalValue;
import com.bluejungle.framework.expressions.IMultivalue;
import com.cysatro.plugins.userattributes.UserAttributesClient;
import com.cysatro.plugins.userattributes.dto.UserAttributesRequestDTO;

import java.io.File;
import java.util.Arrays;

/**
 * Runs the plug-in as the agent does: init, a heartbeat with the policy server stand-in, then look-ups.
 */
public class AgentStandIn {

    /**
     * @param args
     *            the attribute table, then user:attribute pairs to look up
     */
    public static void main(String[] args) throws Exception {
        UserAttributesClient client = new UserAttributesClient();
        client.init();
        UserAttributesRequestDTO request = (UserAttributesRequestDTO) client.prepareRequest("UserAttributesPlugin");
        System.out.println("Request from " + request.getHostName() + " for users " + Arrays.toString(request.getUserIds()));
        client.processResponse("UserAttributesPlugin", PolicyServerStandIn.answer(request, new File(args[0])));
        for (String pair : Arrays.asList(args).subList(1, args.length)) {
            final String[] userAndAttribute = pair.split(":", 2);
            IEvalValue value = client.getAttribute(() -> userAndAttribute[0], userAndAttribute[1]);
            StringBuilder sb = new StringBuilder(pair).append(" =");
            if (value == IEvalValue.NULL) {
                sb.append(" NULL");
            } else {
                for (IEvalValue v : (IMultivalue) value.getValue()) {
                    sb.append(' ').append(v.getValue());
                }
            }
            System.out.println(sb);
        }
    }
}
