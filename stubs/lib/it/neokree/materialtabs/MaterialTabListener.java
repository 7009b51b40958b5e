// Stands in for it.neokree.materialtabs.MaterialTabListener (MaterialTabs library, not served).
package it.neokree.materialtabs;

/**
 * Hears a tab becoming selected, being selected again, or losing the selection.
 */
public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
