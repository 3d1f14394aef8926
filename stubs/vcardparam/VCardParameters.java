// Stand-in for the parameters of a vCard property in the vCard parser that app/util/IntentFactory names (a small vCard
// library that is not served); the parsing is handed on to ez-vcard, whose parameters this wraps.
package vcardparam;

public class VCardParameters {
    private final ezvcard.parameter.VCardParameters parameters;

    public VCardParameters(ezvcard.parameter.VCardParameters parameters) {
        this.parameters = parameters;
    }

    /** The first value of the named parameter (e.g. "TYPE"), or null. */
    public String get(String name) {
        return parameters.first(name);
    }
}
