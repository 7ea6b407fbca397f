/*
 * Carries one line of a register as stored in a monthly payment_register_item table. It holds the
 * owning register and contract ids, the amount and date, the linked balance item id and its type,
 * a comment, and a string key used to find duplicates. It is a plain holder that
 * RegisterItemManager fills from rows and writes back.
 */
package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * класс, инкапсулирующий реестровую запись. Запись является расширенной версией платежа.
 */
public class RegisterItem
{
    /**
     * A value of 0 or below marks an unsaved item. RegisterItemManager.updateRegisterItem then
     * inserts a row and writes the generated key back here.
     */
    private int ID;
    private int registerID;
    private int contractID;
    private BigDecimal summa;
    /**
     * Stored in column pid, and its type in ptid. No link between the two is enforced.
     */
    private int balanceItemID;
    private String balanceItemComment;
    private Date date;
    /**
     * An item saved without setting this is written as an empty string into the NOT NULL unique_id
     * column.
     */
    private String uniqueId = ""; //уникальный id записи, по нему ищем дубли
    private int balanceItemTypeID;

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public int getRegisterID()
    {
        return registerID;
    }

    public void setRegisterID(int registerID)
    {
        this.registerID = registerID;
    }

    public int getContractID()
    {
        return contractID;
    }

    public void setContractID(int contractID)
    {
        this.contractID = contractID;
    }

    public BigDecimal getSumma()
    {
        return summa;
    }

    public void setSumma(BigDecimal summa)
    {
        this.summa = summa;
    }

    public int getBalanceItemID()
    {
        return balanceItemID;
    }

    public void setBalanceItemID(int balanceItemID)
    {
        this.balanceItemID = balanceItemID;
    }

    public String getBalanceItemComment()
    {
        return balanceItemComment;
    }

    public void setBalanceItemComment(String balanceItemComment)
    {
        this.balanceItemComment = balanceItemComment;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public int getBalanceItemTypeID()
    {
        return balanceItemTypeID;
    }

    public void setBalanceItemTypeID(int balanceItemTypeID)
    {
        this.balanceItemTypeID = balanceItemTypeID;
    }
}
