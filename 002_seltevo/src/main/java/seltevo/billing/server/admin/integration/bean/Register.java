/*
 * Holds the header record of one register: whether it carries payments or charges, its identity,
 * date, processing state and times, line and error counts, total sum, load log and load pattern
 * title. The class is a plain data holder: setters store values without checks, and fields keep
 * their defaults until set. RegisterItemManager uses the register's date to choose the monthly
 * table for its items, uses its ID to select them, and uses its type when loading them.
 */
package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Запись о реестре
 */
public class Register
{
    /**
     * Тип реестра (для платежей).
     */
    public static final int PAYMENT_REGISTER = 0;

    /**
     * Тип реестра (для начислений).
     */
    public static final int CHARGE_REGISTER = 1;

    /**
     * Expected to hold PAYMENT_REGISTER or CHARGE_REGISTER, but the setter accepts any int without
     * checking.
     */
    private int registerType;
    private int ID;
    /**
     * This date fixes which monthly payment_register_item table holds the register's items. If it
     * is changed after items are saved, later reads and deletes look in another month's table.
     */
    private Date date;
    private String title;
    /**
     * A new register starts unprocessed, and its process and load times stay null until they are
     * set.
     */
    private boolean processed = false;
    private Calendar processTime;
    private Calendar loadTime;
    /**
     * Line and error counts start at 0.
     */
    private int stringsCount;
    private int errorCount;
    /**
     * Starts at BigDecimal.ZERO so a fresh register reads a zero total, though setSumm can still
     * store null.
     */
    private BigDecimal summ = BigDecimal.ZERO;
    /**
     * Starts empty rather than null, so text can be appended to it without a null check.
     */
    private String loadLog = "";
    private String patternTitle;

    public int getRegisterType() {
        return registerType;
    }

    public void setRegisterType(int registerType) {
        this.registerType = registerType;
    }

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public Calendar getProcessTime() {
        return processTime;
    }

    public void setProcessTime(Calendar processTime) {
        this.processTime = processTime;
    }

    public Calendar getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(Calendar loadTime) {
        this.loadTime = loadTime;
    }

    public int getStringsCount() {
        return stringsCount;
    }

    public void setStringsCount(int stringsCount) {
        this.stringsCount = stringsCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public BigDecimal getSumm() {
        return summ;
    }

    public void setSumm(BigDecimal summ) {
        this.summ = summ;
    }

    public String getLoadLog() {
        return loadLog;
    }

    public void setLoadLog(String loadLog) {
        this.loadLog = loadLog;
    }

    public String getPatternTitle() {
        return patternTitle;
    }

    public void setPatternTitle(String patternTitle) {
        this.patternTitle = patternTitle;
    }
}
