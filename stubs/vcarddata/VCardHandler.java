// Stand-in for the builder of the vCard parser that app/util/IntentFactory names (a small vCard library that is not
// served; parsing handed on to ez-vcard): collects one VCardEntry per vCard read.
package vcarddata;

import java.util.ArrayList;
import java.util.List;

public class VCardHandler {
    public List<VCardEntry> entries = new ArrayList<>();
}
