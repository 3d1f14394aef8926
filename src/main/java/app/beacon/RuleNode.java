package app.beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * <p>tree node of notification rules, built from a map.</p>
 */
@SuppressWarnings({"unused","WeakerAccess"})
public class RuleNode {

    /* the array of actions available for this node */
    private NotificationAction[] actions = null;

    /* the description for this node */
    private String description;

    /* the children for the current node */
    private HashMap children = null;

    /* the index from each part of a child key to the child keys */
    private HashMap childIndex = null;

    /* the parent to the current node */
    private final RuleNode parent;

    /* the name of the node */
    private final String name;

    /**
     * create a new rule node
     * @param name
     * @param map
     */
    protected RuleNode( RuleNode parent, String name, Map map ) {
        super();

        this.parent = parent;
        this.name = name;
        this.parseMap( map );

    } // RuleNode

    /**
     * build this rule node from the given map
     * @param map
     */
    @SuppressWarnings("unchecked")
    private void parseMap( Map map ) {
        this.description = (String)map.get("description");

        // An "actions" array takes precedence. Otherwise a node with a "text" key is itself turned
        // into a single action built from the whole map.
        Object[] actions = (Object[])map.get("actions");
        if (actions!=null) {
            this.actions = new NotificationAction[actions.length];
            for (int i=0; i<actions.length; i++) {
                this.actions[i] = new NotificationAction( (Map)actions[i] );
            }

        } else if (map.containsKey("text")) {
            this.actions = new NotificationAction[1];
            this.actions[0] = new NotificationAction( map );
        }

        this.children = new HashMap();
        this.childIndex = new HashMap();

        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry obj = (Map.Entry)iterator.next();

            // Only Map values become children; scalar values such as "text" or "title" are
            // skipped, and reserved keys never become children.
            if (!ReservedKeys.isReserved( (String)obj.getKey() ) && (obj.getValue() instanceof Map)) {
                // Keys are lowercased, so keys differing only in case overwrite each other in
                // children, while the child's name keeps the original case.
                String key = ((String) obj.getKey()).toLowerCase();

                // keys may be comma-separated lists of elements (e.g "contact,info,contacts");
                // each element is indexed to the full key
                String[] children = key.split( "," );
                for (String k : children) {

                    // build the index for each component of this rule node.
                    TreeSet tree = (TreeSet) this.childIndex.get( k );
                    if (tree == null) {
                        tree = new TreeSet();
                        this.childIndex.put( k, tree );
                    }
                    tree.add( key );
                }

                this.children.put( key, new RuleNode(this, (String) obj.getKey(), (Map)map.get(obj.getKey())) );
            }
        }
    } // parseMap

    /**
     * Get the actions defined in this node
     * @return  the actions defined in this rule node, or <code>null</code> if no such
     * instruction exist.
     */
    public NotificationAction[] getActions() {
        return this.actions;
    } // getActions

    /**
     * Find the children rules that have the <code>interest</code> term in the key.
     * @param interest the key to locate children of
     * @return the list of children rules that maps the given interest, or <code>null</code>
     * if there is none. compound keys are supported (e.g. "painting,portrait,portraits")
     */
    public List findChildren( String interest ) {
        List list = null;
        if (this.hasChildren()) {
            // The lookup is not lowercased; callers must pass a lowercase interest. Returns null
            // rather than an empty list when nothing matches.
            TreeSet tree = (TreeSet) this.childIndex.get(interest);
            if (tree!=null) for (Object o : tree) {
                String key = (String) o;
                if (this.children.containsKey( key )) {
                    if (list == null) list = new ArrayList();
                    list.add( this.children.get( key ) );
                }
            }
        }
        return list;
    } // findChildren

    /**
     * get the map of children nodes
     * @return
     */
    public Map getChildren() {
        return this.children;
    } // getChildren

    /**
     * get the path in the tree for this element, made of the names
     * of this node and its parents up to the root, joined by "_"
     * @return
     */
    public String getPath() {
        String response = "";

        RuleNode crt = this;
        while (crt!=null) {
            // Builds from the node up to the root. Example: root "root", child "Art", grandchild
            // "paint" give "root_Art_paint".
            response = crt.getName() + response;
            crt = crt.getParent();
            if (crt!=null) response = "_" + response;
        }

        return response;
    } // getPath

    /**
     * Get the name for this node
     * @return
     */
    public String getName() {
        return this.name;
    } // getName

    /**
     * Gets the parent for this node
     * @return
     */
    public RuleNode getParent() {
        return this.parent;
    } // getParent

    /**
     * Verifies if actions are defined for this node
     * @return if this node has any action
     */
    public boolean hasActions() {
        return (this.actions!=null)&&(this.actions.length>0);
    } // hasActions

    /**
     * Verifies if this node has any children
     * @return if this node has any children
     */
    public boolean hasChildren() {
        return (this.children!=null)&&(this.children.size()>0);
    } // hasChildren

    /**
     * creates a new root node
     * @param map
     */
    public RuleNode( String name, Map map ) {
        this( null, name, map );
    } // RuleNode

    /**
     * map keys that are not child nodes
     */
    private static abstract class ReservedKeys {
        /**
         * Checked with equals, so the match is case-sensitive, unlike the lowercased child keys.
         */
        public static final String[] keys = { "description", "actions" };

        public static boolean isReserved( String key ) {
            boolean response = false;

            for (String k : keys) {
                if (k.equals(key)) {
                    response = true;
                    break;
                }
            }

            return response;
        } // isReserved
    } // ReservedKeys

} // RuleNode
