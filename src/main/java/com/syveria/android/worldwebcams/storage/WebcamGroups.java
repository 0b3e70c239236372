package com.syveria.android.worldwebcams.storage;

import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.application.WorldWebcamsApplication;

public class WebcamGroups {
    /**
     * Returns all group identifiers.
     *
     * @return array of group identifiers
     */
    public static String[] getGroupValues() {
        return WorldWebcamsApplication.getContext().getResources().getStringArray(R.array.webcamsGroupValues);
    }

    /**
     * Returns all group identifiers without TimeLapse.
     *
     * @return array of group identifiers
     */
    public static String[] getGroupValuesWithoutTimeLapse() {
        String[] groupValues = getGroupValues();
        // Sized for exactly one "TimeLapse" entry among the group values. The other values keep
        // their order.
        String[] result = new String[groupValues.length - 1];
        int pos = 0;
        for (int i = 0; i < groupValues.length; i++) {
            String groupId = groupValues[i];
            if (!"TimeLapse".equals(groupId)) {
                result[pos] = groupId;
                pos++;
            }
        }
        return result;
    }

    /**
     * Returns all group names.
     *
     * @return array of group names
     */
    public static String[] getGroupNames() {
        return WorldWebcamsApplication.getContext().getResources().getStringArray(R.array.webcamsGroup);
    }

    /**
     * Returns all group names without TimeLapse.
     *
     * @return array of group names
     */
    public static String[] getGroupNamesWithoutTimeLapse() {
        String[] groupNames = getGroupNames();
        String[] groupValues = getGroupValues();
        // Names and values are parallel arrays: the name at i belongs to the value at i, so names
        // are filtered by their value.
        String[] result = new String[groupNames.length - 1];
        int pos = 0;
        for (int i = 0; i < groupNames.length; i++) {
            String groupId = groupValues[i];
            if (!"TimeLapse".equals(groupId)) {
                result[pos] = groupNames[i];
                pos++;
            }
        }
        return result;
    }
}
