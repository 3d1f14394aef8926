/*
 * File encoder that also reports which CacheStrategy applies for given options.
 */
package app.image.options;

public interface EncodeStrategyProvider extends FileEncoder {

    CacheStrategy getEncodeStrategy(Options options);
}
