/*
 * Request body for a bill's header fields. Unlike RequestUpCheckMain, its Codes field is a plain
 * string array.
 */
package talrovik.drug.entity.request;

public class MRequestUpCheckMain {
    public String[] Codes;
    public String ActDate;
    public String ToCorpID;
    public String BillNo;
    public String FromCorpID;
    public String Actor;
    public String CorpOrderID;
    public String OutInType;
    public String BillType;
}
