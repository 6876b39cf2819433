/*
 * Groups three field holders for a shipping step, two of type SiteFieldsItem and one of type
 * InfoFieldsItem, behind getters and setters.
 */
package com.brareza.pishgammobile.items;

public class ShippingInfoItem {

    SiteFieldsItem fileFields;
    InfoFieldsItem infoField;
    SiteFieldsItem stuffFields;

    /**
     * Each holder starts as a new empty instance, so the getters return non-null values unless a
     * setter is given null. fileFields and stuffFields are separate objects.
     */
    public ShippingInfoItem(){
        fileFields = new SiteFieldsItem();
        infoField = new InfoFieldsItem();
        stuffFields = new SiteFieldsItem();
    }


    public SiteFieldsItem getFileFields() {
        return fileFields;
    }

    public void setFileFields(SiteFieldsItem fileFields) {
        this.fileFields = fileFields;
    }

    public InfoFieldsItem getInfoField() {
        return infoField;
    }

    public void setInfoField(InfoFieldsItem infoField) {
        this.infoField = infoField;
    }

    public void setStuffFields(SiteFieldsItem stuffFields) {
        this.stuffFields = stuffFields;
    }

    public SiteFieldsItem getStuffFields() {
        return stuffFields;
    }
}
