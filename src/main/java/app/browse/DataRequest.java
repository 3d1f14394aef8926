package app.browse;

/**
 * A loader handed back by a page's loadData.
 */
public class DataRequest extends ItemLoader {

    public DataRequest(boolean useCache) {
        super(useCache);
    }
}
