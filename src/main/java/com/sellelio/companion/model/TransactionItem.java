/*
 * One payment message as the lists show it: its id, sender, text, the reason the portal or the
 * outbox gave, the SIM slot it arrived on, a display timestamp and its status. ApiClient fills it
 * from the portal's account answer and HomeFragment from outbox rows; TransactionAdapter only
 * reads it. Every field is a plain string and may be null until set.
 */
package com.sellelio.companion.model;

public class TransactionItem {
    private String id;
    private String sender;
    private String message;
    private String reason;
    private String simSlot;
    private String timestamp;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSimSlot() {
        return simSlot;
    }

    public void setSimSlot(String simSlot) {
        this.simSlot = simSlot;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
