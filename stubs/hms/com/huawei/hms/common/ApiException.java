// Stand-in for the HMS SDK's ApiException: the status code of a failed call.
package com.huawei.hms.common;

import com.huawei.hms.support.api.client.Status;

public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super(String.valueOf(status.getStatusCode()));
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
