/*
 * Describes one checked action parsed from an action element of an XML description, and tests
 * whether a request matches it. The constructor builds a display title from the titles of the
 * enclosing group and action elements, and splits the mask attribute into name and value pairs. A
 * request matches only when every pair matches its parameter, either exactly or, for values
 * starting with R:, by a full regular-expression match. An action with no pairs never matches.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;

public class ModuleAction {

    private int ID;
    private String title;

	/**
	 * A value starting with "R:" has the rest compiled as a regex, e.g. "R:get.*" matches
	 * "getList". Exact comparison against the whole value is still tried as well.
	 */
	private final class ParamPair {

		public final String name;
        public final String value;
        public final Pattern pattern;

        public ParamPair(String name, String value) {
            this.name = name;
            this.value = value;
            this.pattern =value.startsWith("R:") ? Pattern.compile(value.substring(2)) : null;
        }
    }
	
    private List<ParamPair> paramPairs = new ArrayList<ParamPair>(4);

    public ModuleAction(Element description) {
        // The title read here is always overwritten below by the path built from the enclosing
        // elements.
        this.ID = Utils.parseInt(description.getAttribute("id"), 0);
        this.title = description.getAttribute("title");
        StringBuilder sb = new StringBuilder(100);
        Node curr = description;
        // Walks upward while nodes are named action or group, putting " - " and each title in
        // front. For example, group "Users" holding action "Edit" gives " - Users - Edit".
        while(curr!=null && ("action".equals(curr.getNodeName()) || "group".equals(curr.getNodeName()))) {
            if(curr.getNodeType()==Node.ELEMENT_NODE) {
                sb.insert(0, ((Element)curr).getAttribute("title"));
                sb.insert(0, " - ");
            }
            curr = curr.getParentNode();
        }
        // The leading " - " is cut only when the text is longer than those three characters, so a
        // single empty title leaves " - " as the title.
        if(sb.length()>3) {
            this.title = sb.substring(3, sb.length());
        } else {
            this.title = sb.toString();
        }
        // The mask is a semicolon-separated list such as "action=Get;id=R:\d+". Each item splits
        // at its first "=", so values may contain "=". An item with no "=" leaves a one-element
        // array, and the next line then throws ArrayIndexOutOfBoundsException.
        StringTokenizer st = new StringTokenizer(description.getAttribute("mask"), ";");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String[] paramValue = token.split("=", 2);
            ParamPair pair = new ParamPair(paramValue[0], paramValue[1]);
            paramPairs.add(pair);
        }
    }

    /**
     * The action parameter has its first letter upper-cased before comparison, so "get" in the
     * request matches a mask value "Get". A missing parameter fails its pair, and checking stops
     * at the first pair that fails.
     */
    public boolean isActionInRequest(HttpServletRequest request) {
        boolean result = paramPairs.size() > 0;

        for (ParamPair pair : paramPairs) {
            String value = request.getParameter(pair.name);
            if(value!=null && !value.isEmpty() && pair.name.equals("action")) {
                value = value.substring(0,1).toUpperCase() + value.substring(1);
            }
            result = value!=null && (
                    value.equals(pair.value) ||
                    (pair.pattern!=null && pair.pattern.matcher(value).matches()) 
                    );
            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Applies the same test as isActionInRequest but reads parameters from a map, so the two loops
     * must change together.
     */
    public boolean isCoincide(Map<String, String> requestMap) {
        boolean result = paramPairs.size() > 0;

        for (ParamPair pair : paramPairs) {
            String value = requestMap.get(pair.name);
            if(value!=null && !value.isEmpty() && pair.name.equals("action")) {
                value = value.substring(0,1).toUpperCase() + value.substring(1);
            }
            result = value!=null && (
                    value.equals(pair.value) ||
                    (pair.pattern!=null && pair.pattern.matcher(value).matches())
                    );
            if (!result) {
                break;
            }
        }

        return result;
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }
}
