/*
 * The three strategies that EncodeStrategyProvider.getEncodeStrategy can return.
 */
package app.image.options;

public enum CacheStrategy {
    SOURCE,

    TRANSFORMED,

    NONE,
}
