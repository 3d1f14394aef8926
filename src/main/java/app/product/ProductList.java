package app.product;

import app.model.ViewMode;

import java.util.ArrayList;

/** The innovations of a hall that a beacon unlocks. */
public class ProductList {

  private final ProductListLoader loader;

  public ProductList(String hall) {
    this.loader = new ProductListLoader(hall);
  }

  public ArrayList getProducts(ViewMode mode) {
    return loader.load(mode);
  }
}
