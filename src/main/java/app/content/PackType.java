/*
 * Kinds of content pack; UNDEFINED marks names that parsing skips.
 */
package app.content;

public enum PackType {
    UNDEFINED,
    DATABASE,
    PICTURES,
    WEB
}
