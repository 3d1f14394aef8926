package app.product;

/** The innovations shown for an "innovationHall" page. */
public class SearchQuery extends ProductListLoader {

  public SearchQuery(String hall) {
    super(hall);
  }
}
