/*
 * Three phone number categories: fixed line, mobile or unknown.
 */
package sg.bigo.opensdk.platform.common;

public enum PhoneNumUtils$YYPhoneNumberType {
    FIXED_LINE,
    MOBILE,
    UNKNOWN
}
