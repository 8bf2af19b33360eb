/*
 * Serializable holder for one product's stock-check line, with every count kept as the String it
 * was set to; StockSureActivity reads a list of these from an intent extra and prints each field.
 */
package com.example.panpass.entity;

import java.io.Serializable;

/** One product's line of a stock check: its stock, the count checked and the difference. */
public class CheckBean implements Serializable {

    /**
     * Nothing here parses or checks the counts, and a null count prints as "null" in
     * StockSureActivity's row text.
     */
    private String goodsName;
    private String stockQty;
    private String checkedQty;
    private String diffCount;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getStockQty() {
        return stockQty;
    }

    public void setStockQty(String stockQty) {
        this.stockQty = stockQty;
    }

    public String getCheckedQty() {
        return checkedQty;
    }

    public void setCheckedQty(String checkedQty) {
        this.checkedQty = checkedQty;
    }

    public String getDiffCount() {
        return diffCount;
    }

    public void setDiffCount(String diffCount) {
        this.diffCount = diffCount;
    }
}
