// Stand-in for the HMS request for product information.
package com.huawei.hms.iap.entity;

import java.util.List;

/**
 * Stores the price type, but unlike HMS, has no getter for it.
 */
public class ProductInfoReq {
    private int priceType;
    private List<String> productIds;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }
}
