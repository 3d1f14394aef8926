/*
 * Vehicle entity that reports its own class as its data class.
 */
package app.vehicle;

import app.product.ProductEntity;

public class Vehicle extends ProductEntity {


  @Override
  public Class getDataClass() {
    return Vehicle.class;
  }
}
