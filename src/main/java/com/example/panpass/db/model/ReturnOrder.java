package com.example.panpass.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A consumer return waiting for upload; its codes are the StoreInfo rows of the same create time. */
@Table(name = "ReturnOrder")
public class ReturnOrder extends Model {

    @Column(name = "username")
    public String username;

    @Column(name = "storename")
    public String storename;

    @Column(name = "createtime")
    public String createtime;

    public String getCreatetime() {
        return createtime;
    }
}
