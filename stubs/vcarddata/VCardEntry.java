// Stand-in for one parsed vCard in the vCard parser that app/util/IntentFactory names (a small vCard library that is not
// served; parsing handed on to ez-vcard): its properties.
package vcarddata;

import java.util.ArrayList;
import java.util.List;

public class VCardEntry {
    public List<VCardProperty> properties = new ArrayList<>();
}
