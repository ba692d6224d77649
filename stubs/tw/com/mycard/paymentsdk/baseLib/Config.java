/*
 * Stand-in for the MyCard payment SDK's Config: the name of the extra that holds a pay result.
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    public static final String PaySDK_Result = "PaySDK_Result";
}
