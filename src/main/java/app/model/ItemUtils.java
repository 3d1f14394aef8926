/*
 * Static helpers that drop items sharing an id, keeping the first one seen and the original order.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemUtils {

    public static List distinctIds(List items) {

        // List.contains makes this quadratic in the item count; ids are compared with equals.
        List ids=new ArrayList(items.size());

        // Every element must be an Item, otherwise a ClassCastException is thrown.
        for(Item item : (List<Item>)items) {
            if(!ids.contains(item.getId()))
                ids.add(item.getId());
        }

        return ids;
    }

    public static List distinctItems(List items) {

        List<Item> distinctItems=new ArrayList<>();

        for(Item item : (List<Item>)items) {
            boolean exists=false;
            for(Item distinct : distinctItems) {
                // The first item with each id is kept and later ones dropped; a null id on a kept
                // item throws here.
                if(distinct.getId().equals(item.getId())) {
                    exists=true;
                    break;
                }
            }

            if(!exists)
                distinctItems.add(item);
        }

        return distinctItems;
    }
}
