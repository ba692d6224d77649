/*
 * Default delegate for NtModule: each method has an empty body or returns a neutral value, false
 * or an empty string, so forwarded calls have no effect yet. NtModule creates one instance in
 * appStartup and never calls this class's appStartup.
 */
package com;

public class NtModuleImpl {
    public void iapGetProductInfo(String jsonStrings)
    {
    }

    public boolean iapBuyProduct(String productID, String orderSerial, int balance)
    {
        // NtModule.iapBuyProduct ignores this value and returns true to its caller anyway.
        return false;
    }

    public void iapFinishOrder(String orderSerial, int ret)
    {
    }

    public String iapGetPayInfo()
    {
        return "";
    }

    public void authLogin(String options)
    {
    }

    public void authLogout(String options)
    {
    }

    public void authQuerySelfInfo(String platform)
    {
    }

    public void authQueryFriendsInfo(String platform)
    {
    }

    public String infoRegisterChannel()
    {
        // Matches NtModule's own fallback, so callers cannot tell this apart from a missing
        // delegate.
        return "";
    }

    public void infoUpdate(String jsonStrings)
    {
    }

//region APP functions
    public void appStartup(String params)
    {
    }

    public void appShowExit()
    {
    }

    public void appUpdate(String jsonStrings)
    {
    }

//endregion
}
