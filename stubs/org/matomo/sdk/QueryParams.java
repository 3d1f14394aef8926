// Stand-in for the Matomo tracker SDK's org.matomo.sdk.QueryParams (the SDK is not served): the parameters of the Matomo
// tracking HTTP API.
package org.matomo.sdk;

public enum QueryParams {
    SITE_ID("idsite"),
    RECORD("rec"),
    URL_PATH("url"),
    DOWNLOAD("download"),
    VISITOR_ID("_id"),
    USER_ID("uid"),
    VISIT_SCOPE_CUSTOM_VARIABLES("_cvar"),
    EVENT_CATEGORY("e_c"),
    EVENT_ACTION("e_a"),
    EVENT_NAME("e_n"),
    EVENT_VALUE("e_v");

    private final String value;

    QueryParams(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
