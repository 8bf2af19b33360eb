package com.example.panpass.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A scanned code waiting for upload. gurid says which upload it waits for: 1 stock in,
 * 2 return to supplier, 3 sales, 4 stock check, 5 consumer return.
 */
@Table(name = "StoreInfo")
public class StoreInfo extends Model {

    @Column(name = "code")
    public String code;

    @Column(name = "gurid")
    public String gurid;

    @Column(name = "username")
    public String username;

    @Column(name = "storename")
    public String storename;

    @Column(name = "create_time")
    public String create_time;

    public String getCode() {
        return code;
    }

    public String getCreate_time() {
        return create_time;
    }
}
