package app.model;

import java.util.ArrayList;
import java.util.Collection;

public interface Repository {

    /**
     *
     * @return all entity classes that may operate on this repository
     */
    public Collection getAll();

    public ArrayList load(ViewMode mode);

    /**
     * CursorRepository returns null here when no row matches the id.
     */
    public Item findById(ViewMode mode, String itemId);

    public Class getEntityClass();
}
