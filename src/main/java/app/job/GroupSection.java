package app.job;

/** The jobs of the theme a job theme page shows. */
public class GroupSection extends JobByThemeQuery {

  public GroupSection(String themeId) {
    super(themeId);
  }
}
