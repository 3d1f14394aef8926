/*
 * Static helpers that load a repository's items as a list, as a map keyed by id, or only the first
 * item.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class RepositoryUtils {

    public static ArrayList loadList(Repository repo, ViewMode mode) {

        return repo.load(mode);
    }

    public static HashMap loadMapById(Repository repo, ViewMode mode) {

        ArrayList list=repo.load(mode);
        HashMap map=new HashMap(list.size());

        // A later item with the same id replaces the earlier one in the map.
        for(Item item : (ArrayList<Item>)list)
            map.put(item.getId(), item);

        return map;
    }

    public static Item loadFirst(Repository repo, ViewMode mode) {

        ArrayList list=repo.load(mode);

        // A null or empty load gives null.
        if(list==null || list.isEmpty())
            return null;

        return (Item)list.get(0);
    }
}
