// Stand-in for the HMS signed-in account: its open id.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String openId;

    public AuthHuaweiId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
