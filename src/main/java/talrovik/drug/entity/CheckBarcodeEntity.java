/*
 * Mutable record of one barcode line within a check. Strings default to empty and ints to zero,
 * and positionID starts as A01.
 */
package talrovik.drug.entity;

public class CheckBarcodeEntity {
    //序号
    public int idno=0;
    //盘点单ID
    public String checkID="";
    //仓位
    public String positionID="A01";
    public String barcode = "";
    public String barcodeFull = "";
    public String style = "";
    public String color = "";
    public String size = "";
    public String name = "";
    public int qty=0;
    public int price =0;
    //标志位
    public int inTag=0;
    public int outTag=0;
    public int saleTag=0;
    public int delTag=0;
    /**
     * writeTime starts as a fixed date string, not the current time.
     */
    public String writeTime="2018-08-16";
}
