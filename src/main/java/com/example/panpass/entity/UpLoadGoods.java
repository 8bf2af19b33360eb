/*
 * Serializable result line for one uploaded sales order. It is filled through setters and sent as
 * a list in the "CheckBean" extra to UpLoadSalSucActivity, which prints its goodsName, count,
 * date, exchangeId and errMsg.
 */
package com.example.panpass.entity;

import java.io.Serializable;

/** One sales order's upload result: the server's message, the codes' count, date, errors and stock id. */
public class UpLoadGoods implements Serializable {

    private String goodsName;
    /**
     * Text, printed as given; e.g. "2" appears as "数量：2" in the result row.
     */
    private String count;
    private boolean hasErrorCode;
    private String date;
    private String errMsg;
    /**
     * Printed after the "单号：" prefix in the sales result row.
     */
    private String exchangeId;
    private String exchangeName;
    private String storeName;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setHasErrorCode(boolean hasErrorCode) {
        this.hasErrorCode = hasErrorCode;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}
