// Stand-in for the reader of the vCard parser that app/util/IntentFactory names (a small vCard library that is not
// served): hands the parsing on to ez-vcard and gives each vCard's properties to the handler in the parser's plain form
// (name, value text, components, parameters, types).
package vcardparser;

import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.ScribeIndex;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.WriteContext;
import vcarddata.VCardEntry;
import vcarddata.VCardHandler;
import vcarddata.VCardProperty;
import vcardparam.VCardParameters;

import java.util.List;
import java.util.Locale;

public class VCardReader {
    private final ScribeIndex scribes = new ScribeIndex();

    /**
     * Reads the vCards in the text into the handler; false if it holds none. The charset is that of the text's source;
     * the text is already decoded (quoted-printable values name their own charset).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean parse(String vCardText, String charset, VCardHandler handler) throws VCardException {
        List<VCard> vCards;
        try {
            vCards = Ezvcard.parse(vCardText).all();
        } catch (RuntimeException e) {
            throw new VCardException("Could not parse vCard", e);
        }
        for (VCard vCard : vCards) {
            VCardVersion version = vCard.getVersion() != null ? vCard.getVersion() : VCardVersion.V3_0;
            WriteContext context = new WriteContext(version, null, true);
            VCardEntry entry = new VCardEntry();
            for (ezvcard.property.VCardProperty property : vCard.getProperties()) {
                VCardPropertyScribe scribe = scribes.getPropertyScribe(property);
                VCardProperty out = new VCardProperty();
                out.name = scribe.getPropertyName().toUpperCase(Locale.ROOT);
                out.values.addAll(VObjectPropertyValues.parseSemiStructured(scribe.writeText(property, context)));
                out.value = String.join(";", out.values);
                out.parameters = new VCardParameters(property.getParameters());
                for (String type : property.getParameters().getTypes()) {
                    out.types.add(type.toLowerCase(Locale.ROOT));
                }
                entry.properties.add(out);
            }
            handler.entries.add(entry);
        }
        return !vCards.isEmpty();
    }
}
