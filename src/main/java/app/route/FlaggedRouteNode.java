package app.route;

import app.model.CursorRepository;

/**
 * Decoration for nodes with a flag.
 *
 */
public abstract class FlaggedRouteNode extends CursorRepository {
    /**
     * False until setFlag is called.
     */
    private boolean flag;
    public boolean getFlag(){
        return  this.flag;
    }
    public void setFlag(boolean flag){
        this.flag = flag;
    }
}
