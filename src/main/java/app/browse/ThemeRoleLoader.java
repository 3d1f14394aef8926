/*
 * Lists Person items that match the type, roles and theme ids read from the screen URI, with each
 * person opening a person URI by id. The constructor reads the parameters once, and loadData
 * passes them to a new PersonQuery on each load.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;

import app.model.Item;
import app.util.AppUris;
import contacts.Person;
import contacts.PersonQuery;
import app.sorting.LoadFlag;
import app.filter.FilterState;

final class ThemeRoleLoader extends BaseListFragment {
    protected String roles;
    protected String themeId;
    protected String[] themeIds;
    protected String type;

    @Override
    public Class getItemClass() {
        return Person.class;
    }

    public ThemeRoleLoader(Uri uri, ViewCallback viewCallback) {
        super(uri, viewCallback);
        this.type = uri.getQueryParameter("type");
        this.roles = uri.getQueryParameter("roles");
        this.themeId = uri.getQueryParameter("themeId");
        this.themeId = uri.getQueryParameter("themeId");
        this.themeIds = AppUris.idsFromUri(uri);
        // The "role" parameter is read only when "roles" is missing or empty.
        if (TextUtils.isEmpty(this.roles)) {
            this.roles = uri.getQueryParameter("role");
        }
    }

    @Override
    protected DataLoader loadData(FilterState filterState, LoadFlag loadFlag, String str) throws Exception {
        DataLoader dataLoader = new DataLoader(false);
        PersonQuery personQuery = new PersonQuery(this.type, this.roles, this.themeId, this.themeIds);
        String[] strArr = this.themeIds;
        // When theme ids are present, the flag becomes MANUAL and the boolean false. For a null or
        // empty array, the given flag and true are used. For example, one id gives MANUAL and
        // false.
        return dataLoader.addFetchSource(personQuery, (strArr == null || strArr.length <= 0) ? loadFlag : LoadFlag.MANUAL, strArr == null || strArr.length <= 0);
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Person) {
            return AppUris.personIdUri(item.getId());
        }
        return null;
    }
}
