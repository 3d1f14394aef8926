/*
 * Supplies no action: getAction returns null for every dispatcher passed in.
 */
package provider;

import action.Action;
import action.ActionProvider;
import app.functional.Dispatcher;

public class NullActionProvider implements ActionProvider {
    @Override
    public Action getAction(Dispatcher dispatcher){
        return null;
    }
}
