/*
 * Holds one process-wide instance carrying the sign-in values other screens read: session, store,
 * user and agency as public fields, plus the new-customer code list and the box and piece counts.
 * The fields are written directly, as the tests do when signing in. getCodelist3 returns the held
 * list itself, so callers add to the shared list.
 */
package com.example.panpass.base;

import java.util.ArrayList;
import java.util.List;

/**
 * What sign-in leaves for the other screens: the session, the store, the user and the codes
 * scanned for a new customer.
 */
public class GVariables {

    private static GVariables instance;

    public String mSessionId;
    public String mStoreId;
    public String mUserSN;
    public String AgencyId;
    private List<String> codelist3 = new ArrayList<String>();
    private int box;
    private int pic;

    /**
     * Synchronized so that two threads asking at the same moment still get one instance.
     */
    public static synchronized GVariables getInstance() {
        if (instance == null) {
            instance = new GVariables();
        }
        return instance;
    }

    /**
     * Same result as getInstance.
     */
    public static GVariables get_instance() {
        return getInstance();
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getUserSN() {
        return mUserSN;
    }

    public String getAgencyId() {
        return AgencyId;
    }

    public List<String> getCodelist3() {
        return codelist3;
    }

    /**
     * Replaces the reference; lists obtained earlier from getCodelist3 stop being the shared one.
     */
    public void setCodelist3(List<String> codelist3) {
        this.codelist3 = codelist3;
    }

    public void setBox(int box) {
        this.box = box;
    }

    public void setPic(int pic) {
        this.pic = pic;
    }
}
