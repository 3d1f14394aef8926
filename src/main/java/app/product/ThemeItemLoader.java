package app.product;

/** The products of a company in one theme, for the theme sections of the company page. */
public class ThemeItemLoader extends PairedProductQuery {

  public ThemeItemLoader(String themeId, String companyId) {
    super(themeId, companyId);
  }
}
