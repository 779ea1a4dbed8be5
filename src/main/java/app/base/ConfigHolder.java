/*
 * Two callbacks, one for each way the user can leave the overlay; ItemListFragment uses them to
 * advance its guide or drop it.
 */
package app.base;

/**
 * Implemented by the fragment on top of a BaseActivity that shows the "click to continue" overlay
 * (BaseActivity.showOverlay): it hears whether the user continued or backed out.
 */
public interface ConfigHolder {
    void onOverlayContinue();

    void onOverlayCancel();
}
