package app.company;

/**
 * The companies of a theme that also meet the filter of its page.
 */
public class CompanyThemeFilter extends CompanyIntersectionQuery {

    public CompanyThemeFilter(CompaniesByThemesQuery filter, CompaniesByThemeQuery themeQuery) {
        super(filter, themeQuery);
    }
}
