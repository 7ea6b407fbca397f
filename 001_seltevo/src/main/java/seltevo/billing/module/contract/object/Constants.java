/*
 * Integer codes for the parameter types: text, list, date, address and flag.
 */
package seltevo.billing.module.contract.object;

public class Constants {

    /* Типы параметров */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_LIST = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_ADDRESS = 4;
    public static final int TYPE_FLAG = 5;
}
