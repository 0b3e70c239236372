/*
 * Holds one favorite as a group plus the webcam's index in it, and turns it into and back from its
 * stored text.
 */
package com.syveria.android.worldwebcams;

/**
 * One favorite: a group and the index of the webcam in that group. It is stored as the string
 * "group;index", for example "Custom0;3".
 */
public class FavoriteEntry {
    private String group;
    private int groupIndex;

    /**
     * Reads an entry from its stored form. A null or unreadable string gives an entry with no
     * group and index -1.
     *
     * @param serialized
     *            the string written by toString()
     */
    public FavoriteEntry(String serialized) {
        group = null;
        groupIndex = -1;
        if (serialized != null) {
            // The last ';' splits the text, so a group that itself contains ';' survives:
            // "Custom0;3" gives idx 7, index 3 and group "Custom0".
            int idx = serialized.lastIndexOf(';');
            // idx > 0 also rejects an empty group such as ";3".
            if (idx > 0) {
                try {
                    groupIndex = Integer.parseInt(serialized.substring(idx + 1));
                    // The group is set only after the index parses, so a bad index never leaves a
                    // half-read entry.
                    group = serialized.substring(0, idx);
                } catch (NumberFormatException e) {
                    groupIndex = -1;
                }
            }
        }
    }

    public FavoriteEntry(String group, int groupIndex) {
        this.group = group;
        this.groupIndex = groupIndex;
    }

    public String getGroup() {
        return group;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    @Override
    public String toString() {
        return group + ";" + groupIndex;
    }
}
