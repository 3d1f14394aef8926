package app.product;

/** All visible products, for loading with their details. */
public class ProductDetailQuery extends AllProducts {
}
