package app.company;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Query of the companies (table FIRMEN): all exhibitors, or those of a main exhibitor, at the given stands, in the
 * given themes or with the given ids. The company queries of this package build on its columns.
 */
public class ItemFilter extends CursorRepository {

    private static final String[] LIST_COLUMN_NAMES = {
            "ID", "FLAGS", "SEGMENTE", "LISTENICON", "LOGO", "NAME", "PARENT_ID", "S_ORDER", "SUCHWORTLISTE",
            "HALLE", "STAND", "LAND", "HAUPTAUSSTELLER_ID"
    };

    private static final String[] DETAIL_COLUMN_NAMES = {
            "ADRESSE", "STADT", "EMAIL", "FAX", "INFO", "PROFIL", "TELEFON", "MOBILTELEFON", "PROFILURL", "SPLASH_ID",
            "WEB", "PLZ", "KEYVISUAL"
    };

    public static final String LIST_COLUMNS = qualifiedList(LIST_COLUMN_NAMES);

    public static final String DETAIL_COLUMNS = LIST_COLUMNS + ", " + qualifiedList(DETAIL_COLUMN_NAMES);

    /** The columns of a company in a list, for queries that select companies. */
    public static final String COMPANY_FILTER = LIST_COLUMNS;

    private final String mainId;
    private final List standIds;
    private final List themeIds;
    private final List companyIds;

    public ItemFilter() {
        this(null, (String[]) null, (String[]) null);
    }

    /**
     * @param mainId the main exhibitor whose co-exhibitors are listed, or null
     * @param standIds the stands the companies are at, or null
     * @param themeIds the themes the companies are in, or null
     */
    public ItemFilter(String mainId, String[] standIds, String[] themeIds) {
        this.mainId = mainId;
        this.standIds = standIds != null ? Arrays.asList(standIds) : null;
        this.themeIds = themeIds != null ? Arrays.asList(themeIds) : null;
        this.companyIds = null;
    }

    /**
     * @param companyIds the ids of the companies to list
     */
    public ItemFilter(String mainId, String[] standIds, List companyIds) {
        this.mainId = mainId;
        this.standIds = standIds != null ? Arrays.asList(standIds) : null;
        this.themeIds = null;
        this.companyIds = companyIds;
    }

    /** True if the content has companies. */
    public static boolean isEnabled() {
        SqlQuery query = new SqlBuilder().select().countAll().from().token("FIRMEN").build();
        return CursorHelper.countRows(query, true) > 0;
    }

    private static String qualifiedList(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(CursorHelper.qualify("FIRMEN", column));
        }
        return sb.toString();
    }

    protected String columnsFor(ViewMode mode) {
        return mode == ViewMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS;
    }

    /** The list columns with FLAGS and S_ORDER taken from the given expressions. */
    protected String pairColumns(String flagsColumn, String sortOrderColumn) {
        StringBuilder sb = new StringBuilder();
        for (String column : LIST_COLUMN_NAMES) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if ("FLAGS".equals(column)) {
                sb.append(flagsColumn);
            } else if ("S_ORDER".equals(column)) {
                sb.append(sortOrderColumn);
            } else {
                sb.append(CursorHelper.qualify("FIRMEN", column));
            }
        }
        return sb.toString();
    }

    /** The distinct values of a column of the companies, for completing a text filter. */
    public ArrayList<String> getCompanies(String column) {
        return distinctColumnValues(column, "FIRMEN");
    }

    @Override
    public Class getEntityClass() {
        return Company.class;
    }

    protected SqlQuery buildQuery(ViewMode mode) {
        SqlBuilder sql = new SqlBuilder("select")
                .token(columnsFor(mode))
                .token("from")
                .token("FIRMEN")
                .where();
        if (companyIds != null) {
            sql.columnIn("FIRMEN", "ID", companyIds);
        } else {
            sql.token("(").columnEquals("FIRMEN", "PARENT_ID", "-1").or().columnIsNull("FIRMEN", "PARENT_ID")
                    .or().columnBitMask("FIRMEN", "FLAGS", 2).token(")");
        }
        if (!TextUtils.isEmpty(mainId)) {
            sql.and().columnEquals("FIRMEN", "HAUPTAUSSTELLER_ID", mainId);
        }
        if (standIds != null && !standIds.isEmpty()) {
            sql.and().token(CursorHelper.qualify("FIRMEN", "ID")).in().token("(")
                    .token("select").token(CursorHelper.qualify("FIRMEN_STAENDE_REL", "FIRMA_ID"))
                    .token("from").token("FIRMEN_STAENDE_REL").where()
                    .columnIn("FIRMEN_STAENDE_REL", "STAND_ID", standIds).token(")");
        }
        if (themeIds != null && !themeIds.isEmpty()) {
            sql.and().token(CursorHelper.qualify("FIRMEN", "ID")).in().token("(")
                    .token("select").token(CursorHelper.qualify("FIRMEN_THEMEN_REL", "FIRMA_ID"))
                    .token("from").token("FIRMEN_THEMEN_REL").where()
                    .columnIn("FIRMEN_THEMEN_REL", "THEMA_ID", themeIds).token(")");
        }
        return sql.token("order by").token(CursorHelper.qualify("FIRMEN", "S_ORDER")).build();
    }

    @Override
    protected SqlQuery buildListQuery(ViewMode mode) {
        return buildQuery(mode);
    }

    @Override
    protected SqlQuery buildDetailQuery(ViewMode mode, String itemId) {
        return new SqlBuilder("select")
                .token(columnsFor(mode))
                .token("from")
                .token("FIRMEN")
                .where()
                .columnEquals("FIRMEN", "ID", itemId)
                .build();
    }

    @Override
    protected Item mapRow(ViewMode mode, Cursor cursor) {
        return mode == ViewMode.LIST ? new Company().loadListFields(cursor) : new Company().loadDetails(cursor);
    }
}
