/*
 * Holds a product ID and a parsed VersionNo; both setters reject bad input with VersionException,
 * an empty product ID or a malformed version string. getProIDFromUpList reads the product ID from
 * an update-list file name.
 */
package com.brinofen.version.info;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class VersionInfo {

    private VersionNo versionNO;
    private String productID;

    public static VersionInfo getInstance() {
        return new VersionInfo();
    }


    /**
     * get version No
     * @return
     */
    public VersionNo getVersionNO() {
        return this.versionNO;
    }

    /**
     * get product ID
     * @return
     */
    public String getProductID() {
        return productID;
    }


    public static String getProIDFromUpList(File updatelist) {
        String pro_id = null;
        if (updatelist.exists()) {
            // Takes the name up to the first underscore, so "RPT_1.0.2.txt" gives "RPT"; a file
            // that does not exist gives null.
            pro_id = updatelist.getName().substring(0, updatelist.getName().indexOf('_'));
        }
        return pro_id;

    }

    /**
     * set product ID
     * @param productID
     */
    public void setProductID(String productID) throws VersionNo.VersionException {
        if (StringUtils.isEmpty(productID))
            throw new VersionNo.VersionException("illagel productID :" + productID);

        this.productID = productID;
    }

    /**
     * set version no
     * @param versionno
     */
    public void setVersionNO(String versionno) throws VersionNo.VersionException {
        this.versionNO = new VersionNo(versionno);

    }


}
