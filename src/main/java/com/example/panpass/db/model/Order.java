/*
 * Maps this ActiveAndroid model to the Orders table, with each public field as the column named in
 * its annotation and saving and loading inherited from Model. Only getters are given, so code
 * fills an order by assigning the fields directly.
 */
package com.example.panpass.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A sales order waiting for upload; its codes are the sales StoreInfo rows of the same create time. */
@Table(name = "Orders")
public class Order extends Model {

    /**
     * The stored column is the annotation's name, so renaming a field leaves the table unchanged
     * as long as the annotation stays.
     */
    @Column(name = "name")
    public String name;

    @Column(name = "phone")
    public String phone;

    @Column(name = "relationship")
    public String relationship;

    @Column(name = "bbgender")
    public String bbgender;

    @Column(name = "bbir")
    public String bbir;

    @Column(name = "edd")
    public String edd;

    @Column(name = "username")
    public String username;

    @Column(name = "storename")
    public String storename;

    /**
     * Kept as text, so pairing an order with StoreInfo rows by create time needs both strings
     * written identically, e.g. both from StrUtil.getDate.
     */
    @Column(name = "createtime")
    public String createtime;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getBbgender() {
        return bbgender;
    }

    public String getBbir() {
        return bbir;
    }

    public String getEdd() {
        return edd;
    }

    public String getCreatetime() {
        return createtime;
    }
}
