/*
 * The account summary that ApiClient.fetchAccountInfo reads from the portal's
 * "account-information" answer: the shop's name, e-mail and logo address, the portal's counts of
 * stored, used and failed messages, and the three message lists themselves. The lists start empty
 * and are filled in place through their getters.
 */
package com.sellelio.companion.model;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo {
    private String fullName;
    private String email;
    private String brandLogo;
    private int storedCount;
    private int usedCount;
    private int errorCount;
    private final List<TransactionItem> storedList = new ArrayList<>();
    private final List<TransactionItem> usedList = new ArrayList<>();
    private final List<TransactionItem> errorList = new ArrayList<>();

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBrandLogo() {
        return brandLogo;
    }

    public void setBrandLogo(String brandLogo) {
        this.brandLogo = brandLogo;
    }

    public void setStoredCount(int storedCount) {
        this.storedCount = storedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * The live list, not a copy: ApiClient adds the parsed "stored" entries to it.
     */
    public List<TransactionItem> getStoredList() {
        return storedList;
    }

    public List<TransactionItem> getUsedList() {
        return usedList;
    }

    public List<TransactionItem> getErrorList() {
        return errorList;
    }
}
