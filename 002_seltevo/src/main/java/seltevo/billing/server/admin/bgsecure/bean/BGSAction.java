/*
 * Plain holder pairing a mid string with an integer action id.
 */
package seltevo.billing.server.admin.bgsecure.bean;

public class BGSAction {
    public String mid;
    public int actionID;
}
