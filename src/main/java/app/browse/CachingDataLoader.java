package app.browse;

import app.db.QueryCache;
import app.db.SqlQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A loader that keeps the items it read from each source in the query cache, so that the list opens again without
 * reading the sources until the content changes (the content update clears the query cache).
 */
public class CachingDataLoader extends DataLoader {

    public CachingDataLoader(boolean useCache) {
        super(useCache);
    }

    @Override
    protected List readSource(DataGroup group) {
        if (group.source == null) {
            return super.readSource(group);
        }
        SqlQuery key = new SqlQuery(CachingDataLoader.class.getName() + ":" + group.source.getClass().getName()
                + ":" + group.source.getEntityClass(), new String[0]);
        Object cached = QueryCache.getInstance().get(key.toString());
        if (cached instanceof List) {
            return new ArrayList((List) cached);
        }
        List items = super.readSource(group);
        QueryCache.getInstance().put(key, new ArrayList(items));
        return items;
    }
}
