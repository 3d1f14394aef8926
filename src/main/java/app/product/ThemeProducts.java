package app.product;

/** The products of the theme a theme page shows. */
public class ThemeProducts extends ProductsByThemeQuery {

  public ThemeProducts(String themeId) {
    super(themeId);
  }
}
