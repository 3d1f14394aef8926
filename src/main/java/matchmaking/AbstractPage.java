/*
 * Declares an empty abstract base class with no members or behavior.
 */
package matchmaking;

public abstract class AbstractPage {

}
