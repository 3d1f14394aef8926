package app.api;

public interface Labeled extends OrientationSensor {
    String getLabel();
}
