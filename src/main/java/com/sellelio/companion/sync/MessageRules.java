/*
 * Decides whether a notification or SMS body describes an incoming payment, and recognises app
 * packages. accepts requires either a labelled transaction reference or a bank-credit account
 * phrase, and also a stated amount. It then removes customer-written reference segments before
 * rejecting texts that mention secret codes, or that use outgoing wording with no incoming
 * wording. Two switch tables recognise SMS inbox packages and map payment app packages to sender
 * labels.
 */
package com.sellelio.companion.sync;

import java.util.Locale;
import java.util.regex.Pattern;

public final class MessageRules {
    /**
     * (?iu) matches case-insensitively with Unicode case folding; word boundaries wrap only the
     * English alternatives, and the alternatives after the group match as plain substrings.
     */
    private static final Pattern SECRET = Pattern.compile(
            "(?iu)\\b(?:otp|one[ -]?time\\s+(?:password|code)|"
                    + "verification\\s+code|security\\s+code|pin\\s+code|password)\\b|"
                    + "ওটিপি|\u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1|\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1");
    private static final Pattern OUTGOING = Pattern.compile(
            "(?iu)\\b(?:cash\\s*out|send\\s*money|mobile\\s*recharge|bill\\s*pay(?:ment)?|"
                    + "transferred\\s+from|debited|withdrawal|paid\\s+to|"
                    + "payment\\s+tk|you\\s+have\\s+sent)\\b");
    private static final Pattern INCOMING = Pattern.compile(
            "(?iu)\\b(?:received|credited|deposit|cash\\s*in)\\b");
    /**
     * Matches a label and the text after it up to the first period, newline, comma or semicolon;
     * for example "Ref: OTP 1234, TrxID AB12" matches "Ref: OTP 1234".
     */
    private static final Pattern CUSTOMER_REF = Pattern.compile(
            "(?iu)\\b(?:ref|reference|note|remarks?)\\s*[:.-]?\\s*[^.\\r\\n,;]+");
    /**
     * The label must be followed by a token of letters a–z or digits, with digits in the ০–৯ range
     * also allowed.
     */
    private static final Pattern REFERENCE = Pattern.compile(
            "(?iu)(?:trx\\s*id|txn\\s*id|tx\\s*id|"
                    + "transaction\\s*(?:id|number)|"
                    + "ট্রানজেকশন|ট্রান্সেকশন)\\s*"
                    + "[:#-]?\\s*[a-z0-9০-৯]+");
    /**
     * (?s) lets .*? cross line breaks. The first branch is a credit word before an account or
     * balance number; the second is an account number before a credit word. For example, "A/C
     * **1234 has been credited" matches the second branch, since * and x allow masked digits.
     */
    private static final Pattern BANK_CREDIT = Pattern.compile(
            "(?isu)(?:credited|deposit).*?(?:a/c|ac|acct|account|balance)[:#.]?\\s*[0-9*x]+"
                    + "|(?:a/c|ac|acct|account)[:#.]?\\s*[0-9*x]+\\s+"
                    + "(?:has\\s+been\\s+|is\\s+)?(?:credited|deposit)");

    // An accepted payment message must state an amount, not merely a
    // payment-like word.
    private static final Pattern MONEY = Pattern.compile(
            "(?iu)(?:tk\\.?|bdt|৳|টাকা)\\s*:?\\s*[0-9০-৯]"
                    + "|[0-9০-৯][0-9০-৯,.]*\\s*"
                    + "(?:tk\\.?|bdt|৳|টাকা)"
                    + "|(?:amount|amt)\\s*:\\s*[0-9০-৯]");

    /**
     * Example: "Send Money Tk 200 successful. TrxID AB1" passes the reference and amount checks
     * but is rejected as outgoing-only; "Received Tk 500. TrxID AB1" is accepted.
     */
    public static boolean accepts(String body) {
        if (body == null || body.trim().isEmpty()) return false;
        // The reference and amount checks run on the full body; only the secret and direction
        // checks use the stripped text.
        boolean labeledReference = REFERENCE.matcher(body).find();
        boolean bankCredit = BANK_CREDIT.matcher(body).find();
        if ((!labeledReference && !bankCredit) || !MONEY.matcher(body).find()) {
            return false;
        }
        // Example: "Received Tk 500. Ref: OTP pay. TrxID AB12" loses "Ref: OTP pay", so the
        // customer's note does not trigger the secret check.
        String withoutCustomerReference = CUSTOMER_REF.matcher(body).replaceAll(" ");
        if (SECRET.matcher(withoutCustomerReference).find()) return false;
        // Outgoing wording rejects the body only when no incoming wording is also present.
        return !OUTGOING.matcher(withoutCustomerReference).find()
                || INCOMING.matcher(withoutCustomerReference).find();
    }

    // Known SMS inbox app packages.
    public static boolean isSmsAppPackage(String pkg) {
        if (pkg == null) return false;
        // Locale.ROOT keeps lower-casing independent of the device locale.
        switch (pkg.toLowerCase(Locale.ROOT)) {
            case "com.google.android.apps.messaging":
            case "com.android.mms":
            case "com.samsung.android.messaging":
            case "com.miui.mms":
            case "com.huawei.mms":
            case "com.oneplus.mms":
            case "com.oplus.mms":
            case "com.coloros.mms":
            case "com.bbk.mms":
            case "com.hihonor.mms":
            case "com.vivo.mms":
            case "com.iqoo.mms":
            case "com.truecaller":
            case "com.textra":
            case "com.simplemobiletools.smsmessenger":
            case "org.fossify.messages":
            case "com.microsoft.android.smsorganizer":
                return true;
            default:
                return false;
        }
    }

    // Maps allowlisted payment app packages to their sender label; any other
    // package gives null.
    public static String notificationSender(String pkg) {
        if (pkg == null) return null;
        // Lower-cased with Locale.ROOT, so a package name in any letter case maps the same way.
        switch (pkg.toLowerCase(Locale.ROOT)) {
            case "com.bkash.customerapp":
            case "com.bkash.merchantapp":
                return "bKash";
            case "com.konasl.nagad.merchant":
            case "com.konasl.nagad.uddokta":
            case "com.konasl.nagad":
                return "NAGAD";
            case "com.dbbl.nexus.pay":
            case "com.dbbl.mbs.apps.main":
                return "16216";
            case "com.ibbl.mcash":
                return "16259";
            case "com.ibbl.cellfin":
                return "IslamiBank";
            case "com.ipay.android":
                return "09638-900800";
            case "com.onebank.okwallet":
                return "01847-348685";
            case "bd.com.upay.merchant":
            case "bd.com.upay.customer":
                return "Upay";
            case "com.pathao.user":
            case "com.pathao.pay":
                return "PathaoPay";
            case "bd.com.tap.customer":
            case "com.tappware.tap":
                return "Tap";
            case "com.thecitybank.citytouch":
                return "CITY BANK";
            case "com.bracbank.astha":
                return "BRACBANK";
            default:
                return null;
        }
    }
}
