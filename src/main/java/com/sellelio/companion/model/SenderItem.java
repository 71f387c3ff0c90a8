/*
 * One row of the senders list: the sender's display name, the line of text under it and whether
 * capture is on for it. The name is fixed; SenderAdapter flips enabled when its switch changes and
 * SendersFragment then replaces the description to match.
 */
package com.sellelio.companion.model;

public class SenderItem {
    private final String name;
    private String description;
    private boolean enabled;

    public SenderItem(String name, String description, boolean enabled) {
        this.name = name;
        this.description = description;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
