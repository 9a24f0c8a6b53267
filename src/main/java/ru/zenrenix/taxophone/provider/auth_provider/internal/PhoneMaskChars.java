package ru.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * The digit places of a phone mask: as the server writes them, and as the mask reads them.
 */
public class PhoneMaskChars {
    public static final String SERVER_PLACEHOLDER = "#";
    public static final String MASK_PLACEHOLDER = "_";
}
