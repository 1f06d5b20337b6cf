package com.android.emergency;

/**
 * Keys of the stored emergency information (default SharedPreferences).
 */
public class PreferenceKeys {
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_BLOOD_TYPE = "blood_type";
    public static final String KEY_ALLERGIES = "allergies";
    public static final String KEY_MEDICATIONS = "medications";
    public static final String KEY_MEDICAL_CONDITIONS = "medical_conditions";
    public static final String KEY_ORGAN_DONOR = "organ_donor";

    /** The medical information rows, in the order they are shown. */
    public static final String[] KEYS_VIEW_EMERGENCY_INFO = {KEY_ADDRESS, KEY_BLOOD_TYPE,
            KEY_ALLERGIES, KEY_MEDICATIONS, KEY_MEDICAL_CONDITIONS, KEY_ORGAN_DONOR};

    /** Everything the owner edits: the name and the medical information. */
    public static final String[] KEYS_EDIT_EMERGENCY_INFO = {KEY_NAME, KEY_ADDRESS,
            KEY_BLOOD_TYPE, KEY_ALLERGIES, KEY_MEDICATIONS, KEY_MEDICAL_CONDITIONS, KEY_ORGAN_DONOR};
}
