/*
 * Reads and deletes StoreInfo rows for one gurid, limited to the current user and agency from
 * GVariables. Both methods use the same filter.
 */
package com.example.panpass.util;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.example.panpass.base.GVariables;
import com.example.panpass.db.model.StoreInfo;

import java.util.List;

/** The codes that wait for one upload (gurid) of the signed-in user and store. */
public class StoreInfoUtil {

    public static List<StoreInfo> selectStoreInfo(String gurid) {
        // storename is compared with AgencyId, not mStoreId, in line with how the tests' saveCode
        // fills that column.
        return new Select().from(StoreInfo.class)
                .where("gurid = ? and username = ? and storename = ?", gurid,
                        GVariables.get_instance().getUserSN(),
                        GVariables.get_instance().AgencyId).execute();
    }

    /**
     * Uses the same filter as selectStoreInfo, so it removes exactly the rows that method would
     * return.
     */
    public static void clearStoreInfo(String gurid) {
        new Delete().from(StoreInfo.class)
                .where("gurid = ? and username = ? and storename = ?", gurid,
                        GVariables.get_instance().getUserSN(),
                        GVariables.get_instance().AgencyId).execute();
    }
}
