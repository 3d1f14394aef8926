/*
 * Item holding a name and a code, identified by a random UUID made at construction; its title is
 * always empty.
 */
package app.model;

import java.util.UUID;

public class PairItem implements Item {

    final String uuid;

    private String name;
    private String code;

    public PairItem(String name, String code) {

        this.name = name;
        this.code=code;

        uuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return uuid;
    }

    public String ensureUuid() {
        return uuid;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isTemporary() {
        return false;
    }

    public String getId() {
        return uuid;
    }

    public String getTitle() {
        // Always empty, so code that shows getTitle sees nothing; name and code are only reachable
        // through their own getters.
        return "";
    }
}
