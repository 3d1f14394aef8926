package app.vehicle;

import maxZoom.ProductEntity;

public class Vehicle extends ProductEntity {


  @Override
  public Class getDataClass() {
    return Vehicle.class;
  }
}
