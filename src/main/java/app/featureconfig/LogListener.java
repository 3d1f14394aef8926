/*
 * Callback interface with a single no-argument event hook.
 */
package app.featureconfig;

public interface LogListener {

    void onEvent();
}
