// Stand-in for a property of a parsed vCard in the vCard parser that app/util/IntentFactory names (a small vCard library
// that is not served; parsing handed on to ez-vcard): its name (upper case), its value text (unescaped; the components of
// a structured value such as N or ADR joined by ';'), those components, its parameters and its TYPE values (lower case).
package vcarddata;

import vcardparam.VCardParameters;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class VCardProperty {
    public String name;
    public String value;
    public List<String> values = new ArrayList<>();
    public VCardParameters parameters;
    public Set<String> types = new LinkedHashSet<>();
}
