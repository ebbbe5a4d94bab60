// Stand-in for the HMS answer that the purchase environment is ready.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
