package action;

/**
 * An action that an {@link ActionProvider} hands out.
 */
public interface Action {
}
