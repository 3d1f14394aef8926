/*
 * A WebFragment subclass that adds no members, so it behaves exactly like WebFragment.
 */
package app.web;

public class DefaultWebFragment extends WebFragment {
}
