/*
 * Base repository whose getAll reports a one-entry collection holding this repository's entity
 * class.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseRepository implements Repository {

    public Collection getAll() {

        ArrayList classes=new ArrayList();
        classes.add(getEntityClass());

        return classes;
    }
}
