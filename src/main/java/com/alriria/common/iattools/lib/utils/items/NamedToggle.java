package com.alriria.common.iattools.lib.utils.items;

/**
 * Pair object containing object name and boolean that indicates if it is visible
 */
public class NamedToggle {

    private String name;
    /**
     * New toggles start visible; the name is fixed at construction.
     */
    private boolean visible = true;

    public NamedToggle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
