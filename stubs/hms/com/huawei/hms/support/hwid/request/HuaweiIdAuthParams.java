// Stand-in for the HMS sign-in parameters.
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParams {
}
