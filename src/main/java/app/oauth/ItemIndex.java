package app.oauth;

import app.db.query.Answer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The map elements of a navigation list, grouped by the map they lie on, with an expanded flag per map. The
 * owner is what the list was built for (a theme id, a list of stand ids, or nothing for the favourites).
 */
public final class ItemIndex {

    private final Object owner;
    private final LinkedHashMap<String, List> itemsByMap = new LinkedHashMap<>();
    private final LinkedHashMap<String, Boolean> expanded = new LinkedHashMap<>();

    public ItemIndex(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    public boolean hasKey(String mapId) {
        return itemsByMap.containsKey(mapId);
    }

    public void addItems(String mapId, List items, boolean open) {
        List list = listFor(mapId, open);
        for (Object item : items) {
            if (!list.contains(item)) {
                list.add(item);
            }
        }
    }

    public void addItemTo(String mapId, Answer item, boolean open) {
        List list = listFor(mapId, open);
        if (!list.contains(item)) {
            list.add(item);
        }
    }

    // An element that leads to a map with entries: it is listed on the map it lies on
    public void addItem(Answer item) {
        if (item != null) {
            addItemTo(item.getMapId(), item, expanded.containsKey(item.getMapId()) && expanded.get(item.getMapId()));
        }
    }

    public void removeItem(Answer item) {
        if (item == null) {
            return;
        }
        for (List list : itemsByMap.values()) {
            list.remove(item);
        }
    }

    private List listFor(String mapId, boolean open) {
        List list = itemsByMap.get(mapId);
        if (list == null) {
            list = new ArrayList();
            itemsByMap.put(mapId, list);
            expanded.put(mapId, open);
        }
        return list;
    }
}
