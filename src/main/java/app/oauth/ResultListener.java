package app.oauth;

import java.util.List;

/**
 * Is told the favourites counts after a sync changed them.
 */
public interface ResultListener {

    void onListLoaded(List counts);
}
