/*
 * Models a filter as a tree of themes with a selection. Each entry wraps a Theme. Until its
 * children are loaded, the ids chosen below an entry sit in pendingIds; populateChildren then
 * hands them to freshly built child entries through applySelection and clears its own list.
 * Children come from sub-themes that hold content of a requested class, and each carries a hit
 * count. getSelectedIds and collectPendingIds read the selection back out of the tree, and
 * resolveSelection collapses fully selected branches into their parent id, which
 * filterListByThemeWithSelection uses to shorten an id list.
 */
package app.filter;

import app.agenda.Lecture;
import app.agenda.LectureIntersectionQuery;
import app.company.Company;
import app.company.CompaniesByThemeQuery;
import app.company.CompaniesByThemesQuery;
import app.company.CompanyIntersectionQuery;
import app.contacts.Contact;
import app.db.CursorHelper;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.featureconfig.AppLog;
import app.model.BaseEntity;
import app.model.Item;
import app.model.QueryProvider;
import app.model.ViewMode;

import app.product.ProductEntity;
import app.product.ProductsByThemesQuery;


import app.model.AssignmentRepository;

import app.job.Job;
import app.job.JobsByThemesQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class FilterEntry extends BaseEntity
{
    /**
     * The theme uuid for entries built from a theme; empty for a bare entry.
     */
    private String id;
    private String title;

    // theme represented by this node
    private Theme theme;

    // parent filter entry - is null for a root filter entry
    private FilterEntry parent;
    
    // contains child filter entries if there are any
    private ArrayList children;

    // id's that need to be passed over if this node contains no children
    private ArrayList pendingIds;

    // indicates if this node should be selected
    boolean selected;

    // summary is used if this node contains no children
    String summary;

    // number of hits for this theme, -1 if not counted
    int hitCount = -1;

    /**
     * A bare entry has no theme, so populateChildren, applySelection and copy's fromTheme path all
     * need a theme set first.
     */
    public FilterEntry()
    {
        pendingIds = new ArrayList();
        id = "";
        title = "";
        parent = null;
        selected = false;
    }

    /**
     * Builds a root entry (no parent, children not loaded, not selected) and copies the given ids
     * into pendingIds. Any item that is not a Theme, including null, throws RuntimeException.
     */
    public static FilterEntry fromTheme(Item entity, Collection pendingIds, String summary)
    {
        Theme theme = null;
        if (entity instanceof Theme)
        {
            theme = (Theme)entity;
        }
        else
        {
            throw new RuntimeException("entity is not theme");
        }

        FilterEntry e = new FilterEntry();
        e.theme = theme;
        e.id = theme.getUuid();
        e.title = theme.getTitleText();

        if (pendingIds != null)
        {
            e.pendingIds.addAll(pendingIds);
        }

        e.summary = summary;

        return e;
    }
    
    // this function converts an arbitrary list of theme id's to a tree of themes and returns an "optimized" selection
    public static List filterListByTheme(String contentId, List selectedIds)
    {
        return filterListByThemeWithSelection(contentId, selectedIds, null);
    }

    /**
     * A null list, or one with zero or one ids, is returned as the same object. An unknown
     * contentId logs and returns null. Otherwise the whole tree under the theme is loaded with
     * Contact as the content class, so no count query is built and no sub-theme is dropped before
     * resolveSelection runs.
     */
    public static List filterListByThemeWithSelection(String contentId, List selectedIds, List selection)
    {
        // zero or one id's are returned unchanged
        if (selectedIds == null || selectedIds.size() <= 1)
        {
            return selectedIds;
        }

        // load the theme
        Theme p = AssignmentRepository.findTheme(contentId);

        if (p == null)
        {
            AppLog.logInfo("unknown theme '" + contentId + "'");
            return null;
        }

        FilterEntry root = FilterEntry.fromTheme(p, selectedIds, null);
        root.loadChildrenRecursive(null, null, Contact.class, true);

        return root.resolveSelection(selection);
    }

    /**
     * For a non-null collection, adds to pendingIds those ids FilterState reports for this theme
     * that appear in the collection, except this entry's own id, and marks the entry selected if
     * its own id appears; this path never unselects. Null unselects and drops all pending ids. The
     * same collection then goes to every loaded child. Example: own id A, FilterState gives [A, B,
     * C] and the collection is {A, C, X}, so pending gains C and selected becomes true.
     */
    protected void applySelection(Collection pendingIds)
    {
        if (pendingIds != null)
        {
            List ids = (List)FilterState.getThemeIds(theme);

            ArrayList newPending = new ArrayList();
            for (Iterator it = ids.iterator(); it.hasNext(); )
            {
                String id = (String)it.next();
               
                if (pendingIds.contains(id) && !id.equals(getId()))
                {
                    newPending.add(id);
                }
            }

            this.pendingIds.addAll(newPending);

            if (pendingIds.contains(this.getId()))
            {
                selected = true;
            }
        }
        else
        {

            selected = false;
            this.pendingIds.clear();
        }

        if (children != null)
        {
            for (Iterator it = children.iterator(); it.hasNext(); )
            {
                FilterEntry g = (FilterEntry)it.next();
                g.applySelection(pendingIds);
            }
        }
    }

    @Override
    public String getUuid()
    {
        return id;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    public List loadChildren(List excluded, Theme limit, Class cls)
    {
        return loadChildrenRecursive(excluded, limit, cls, false);
    }

    public List loadChildrenRecursive(List excluded, Theme limit, Class cls, boolean recursive)
    {
        return populateChildren(excluded, limit, cls, recursive, false);
    }

    /**
     * Builds children only while they are null and caches the result, so later calls with other
     * arguments return the first list. exclude is read only for companies under a limit with flag
     * 64. With once set, it returns as soon as one sub-theme is kept, leaving children null and
     * pendingIds untouched.
     */
    public List populateChildren(List exclude, Theme limit, Class content, boolean recursive, boolean once)
    {
        if (children == null)
        {
            // Entries whose theme has a root and a parent but lacks flag 512 get an empty list, so
            // they end up with empty, not null, children.
            ArrayList subthemes = null;

            // no sub-themes are loaded in this case
            if (theme.hasRoot() && theme.hasParent() && !theme.hasFlag(512))
            {
                subthemes = new ArrayList();
            }
            else
            {
                ThemeQuery q = new ThemeQuery(getId());
                subthemes = q.loadItems(ViewMode.LIST, true);
            }

            // pass down pending id's
            ArrayList pending = collectPendingIds();
            // pending was read before any child existed, so it is this entry's own pendingIds,
            // which each child may claim through applySelection.
            ArrayList generated = new ArrayList();

            for (Iterator it = subthemes.iterator(); it.hasNext(); )
            {
                Object obj = it.next();
                if (obj instanceof Theme)
                {
                    // This local shadows the field; from here on theme means the sub-theme, not
                    // this entry's theme.
                    Theme theme = (Theme)obj;
                    FilterEntry e = new FilterEntry();
                    e.theme = theme;
                    e.id = theme.getUuid();

                    // query counting the theme's content of the requested class
                    QueryProvider provider = null;

                    // Only the branch for the requested content class runs, and only if the
                    // sub-theme reports that content; otherwise provider stays null.
                    if (content == Company.class && theme.hasCompanies())
                    {
                        // With a flag-64 limit and a non-empty exclude list, the count comes from
                        // intersecting the sub-theme's companies with the limit theme's companies.
                        if (limit != null && limit.hasFlag(64) && exclude != null && !exclude.isEmpty())
                        {
                            // searching for the intersection of path parent->child + path parent-> parent 
                            CompaniesByThemesQuery qp = new CompaniesByThemesQuery(Collections.singletonList(Collections.singletonList(e.id)), new ArrayList());
                            CompaniesByThemeQuery qc = new CompaniesByThemeQuery(limit.getId());

                            provider = new CompanyIntersectionQuery(qp, qc);
                        }
                        else
                        {
                            if (limit != null)
                            {
                                List ids = new ArrayList();
                                ids.add(Collections.singletonList(limit.getId()));
                                ids.add(Collections.singletonList(e.id));
                                provider = new CompaniesByThemesQuery(ids, new ArrayList());
                            }
                            else
                            {
                                provider = new CompaniesByThemeQuery(theme.getUuid());
                            }
                        }
                    }
        
                    else if (content == ProductEntity.class && theme.hasProducts())
                    {
                        List themes = new ArrayList();
                        themes.add(Collections.singletonList(e.id));
                        if (limit != null)
                        {
                            themes.add(Collections.singletonList(limit.getId()));
                        }
                        provider = new ProductsByThemesQuery(themes, new ArrayList());

                    }
        
                    else if (content == Job.class && theme.hasJobs())
                    {
                        List ids = new ArrayList();
                        ids.add(Collections.singletonList(e.id));
                        if (limit != null)
                        {
                            ids.add(Collections.singletonList(limit.getId()));
                        }
                        provider = new JobsByThemesQuery(ids, new ArrayList());
                    }

                    else if (content == Lecture.class && theme.hasLectures())
                    {
                        List ids = new ArrayList();
                        ids.add(Collections.singletonList(e.id));
                        if (limit != null)
                        {
                            ids.add(Collections.singletonList(limit.getId()));
                        }
                        provider = new LectureIntersectionQuery(ids, Collections.emptyList());
                    } 
                    // check for interruption
                    if (Thread.currentThread().isInterrupted())
                    {
                        // Checked for each sub-theme, so an interrupted loading thread stops with
                        // a RuntimeException instead of running the remaining queries.
                        throw new RuntimeException("thread was cancelled");
                    }

                    // check theme content
                    if (provider != null)
                    {
                        int count = CursorHelper.countRows(provider.buildQuery(), true);
                        
                        // A count of zero drops the sub-theme. Flag 1024 keeps it with hitCount 0,
                        // which the check row does not display; otherwise the count is stored, so
                        // 12 matching rows give hitCount 12.
                        if (count <= 0)
                        {
                            continue; 
                        }
                        else if (theme.hasFlag(1024))
                        {
                            e.hitCount = 0;
                        }
                        else
                        {
                            e.hitCount = count;
                        }
                    }
                    else if (content != Contact.class)
                    {
                        // ignore this theme if it does not contain some other information unless we're filtering for contacts
                        continue;
                    }

                    // Reached only with a positive count, or with Contact content, which builds no
                    // provider and keeps every sub-theme with hitCount -1. Other classes whose
                    // sub-theme lacks the content were skipped above.
                    e.title = theme.getTitleText();
                    e.parent = this;

                    // Must come before the recursion, because the child's own populateChildren
                    // passes its pendingIds further down.
                    e.applySelection(pending);

                    // recurse if requested
                    if (recursive)
                    {
                        e.loadChildrenRecursive(exclude, limit, content, recursive);
                    }

                    // save entry
                    generated.add(e);
    
                    if (once)
                    {
                        return generated;
                    }
                    
                    // Any kept child clears this entry's stored summary; getSummary then builds
                    // the text from the children instead.
                    summary = null;
                }
                else
                {
                    throw new RuntimeException("entity is not theme");
                }
            }

            // The ids now live on the children, and collectPendingIds reads children once they
            // exist.
            this.pendingIds.clear();
            this.children = generated;
        }

        return children;
    }

    /**
     * Unselects this entry and every loaded descendant, empties their pending ids, and drops the
     * stored summary.
     */
    public void clearSelection()
    {
        applySelection(null);
        summary = null;
    }

    public int getHitCount()
    {
        return hitCount;
    }

    /**
     * Never returns null. Before children are loaded it copies pendingIds; afterwards it gathers
     * getSelectedIds of each child, which covers the subtree but never this entry's own id.
     */
    public ArrayList collectPendingIds()
    {
        ArrayList ids = new ArrayList();

        // if list is expanded we need to use the reported children
        // else the pendingIds property already *is* the result
        if (children != null)
        {
            for (Iterator it = children.iterator(); it.hasNext(); )
            {
                FilterEntry g = (FilterEntry)it.next();
                ids.addAll(g.getSelectedIds());
            }
        }
        else
        {
            if (pendingIds != null)
            {
                ids.addAll(pendingIds);
            }
        }

        return ids;
    }

    /**
     * Entries without children return the stored summary, which may be null. Otherwise the result
     * lists the titles of the selected themes in the subtree, in the order ThemeQuery loads them,
     * joined with ", ".
     */
    public String getSummary()
    {
        if (children == null || children.size() <= 0)
        {
            return summary;
        }
        else
        {
            ArrayList pending = getSelectedIds();

            StringBuilder sb = new StringBuilder();

            if (pending.size() > 0)
            {
                ThemeQuery q = new ThemeQuery(pending);
                Iterator i = q.load(ViewMode.LIST).iterator();
                while (i.hasNext())
                {
                    Theme theme = (Theme)i.next();
                    sb.append(theme.getTitle());
                    sb.append(", ");
                }
            }

            if (sb.length() > 0)
            {
                // Deletes only the comma of the last separator.
                sb.delete(sb.length() - 2, sb.length() - 1);
            }

            return sb.toString();
        }
    }

    /**
     * Starts with this entry's uuid if it is selected, then adds the subtree's ids: recursively
     * from children once loaded, else from pendingIds. Duplicates are kept. Example: selected N
     * whose children are selected leaf A and unselected B with pending [C] gives [N, A, C].
     */
    public ArrayList getSelectedIds()
    {
        ArrayList selection = new ArrayList();
        // if node is selected we need to add our own id's
        if (selected)
        {
            selection.add(this.getUuid());
        }

        // if list is expanded we need to use the reported children
        // else the pendingIds property already *is* the result
        if (children != null)
        {
            for (Iterator it = children.iterator(); it.hasNext(); )
            {
                FilterEntry g = (FilterEntry)it.next();
                ArrayList ids = g.getSelectedIds();
                
                selection.addAll(ids);
            }
        }
        else
        {
            if (pendingIds != null)
            {
                selection.addAll(pendingIds);
            }
        }

        return selection;
    }

    /**
     * Needs populated children, else it throws. A leaf returns [own id] if selected, else []. An
     * inner entry collects its children's results; when each child resolved to exactly one id and
     * this entry is selected, the list becomes [own id]. Example: selected N with selected leaves
     * A and B gives [A] and [B], then [N].
     */
    public ArrayList resolveSelection(List selection)
    {
        ArrayList idlist = new ArrayList();
        // this function should only be called for instances where the entire tree has been populated
        if (children == null)
        {
            throw new RuntimeException("this function should only be called on a fully populated filter entry tree");
        }

        if (children.size() > 0)
        {
            boolean all = true;

            for (Iterator it = children.iterator(); it.hasNext(); )
            {
                FilterEntry e = (FilterEntry)it.next();
                List result = e.resolveSelection(selection);

                if (result.size() != 1)
                {
                    all = false;
                }

                idlist.addAll(result);
            }

            if (all && selected)
            {
                boolean select = true;
                // A selection that covers only part of the subtree keeps the children's ids. With
                // selection [A], getSelectedIds gives [N, A, B], retainAll leaves [A], and 1 lies
                // between 0 and 3, so the result stays [A, B].
                if (selection != null && selection.size() > 0)
                {
                    List sublist = getSelectedIds();
                    int count = sublist.size();

                    sublist.retainAll(selection);

                    if (sublist.size() > 0 && sublist.size() < count)
                    {
                        select = false;
                    }
                }

                if (select)
                {
                    idlist.clear();

                    // select this list
                    idlist.add(getId());
                }
                else
                {
                    // continue passing down the result
                }
            }

        }
        else
        {
            if (selected)
            {
                idlist.add(getId());
            }
        }

        return idlist;
    }

    public Theme getTheme()
    {
        return theme;
    }

    public boolean isRoot()
    {
        return (parent == null);
    }

    /**
     * The copy keeps theme, pending ids, summary, selection and hit count, but not parent or
     * children, so it is a root whose children must be loaded again.
     */
    @Override
    public Item copy()
    {
        FilterEntry e = theme != null ? fromTheme(theme, pendingIds, summary) : new FilterEntry();
        e.selected = selected;
        e.hitCount = hitCount;
        return e;
    }
}
