package app.company;

/**
 * The companies of a theme page that also meet the page's theme filter.
 */
public class CompaniesByThemeIntersection extends CompanyIntersectionQuery {

  public CompaniesByThemeIntersection(CompaniesByThemesQuery themesQuery, CompaniesByThemeQuery themeQuery) {
    super(themesQuery, themeQuery);
  }
}
