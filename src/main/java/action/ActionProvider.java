package action;

import app.functional.Dispatcher;

/**
 * Provides the {@link Action} for a dispatcher; null when there is none.
 */
public interface ActionProvider {

    Action getAction(Dispatcher dispatcher);
}
