/*
 * Upload request for one bill. It carries header fields such as customer, date, paperwork, the
 * people involved and order type, plus its detail lines in Codes.
 */
package talrovik.drug.entity.request;

import java.util.List;

public class RequestUpCheckMain {
    /**
     * Each element is a RequestUpCheckDetail, not a plain code string as in MRequestUpCheckMain.
     */
    public List<RequestUpCheckDetail> Codes;

    /**
     * Most header fields share names with CheckMainEntity, but the bill number is spelled BillNo
     * here and billNo there.
     */
    public String CustomerId;

    public String InOutDate;
    //单据编号
    public String BillNo;
    //证件类型
    public String PaperworkType;
    public String PaperworkId;
    public String ReturnCase;

    //销毁人
    public String DestroyMan;
    public String DestroyNum;
    //监督人
    public String SuperviseMan;
    public String SuperviseNum;
    //当班人
    public String UserName;

    //上游企业编号
    public String upperCorpOrderID;

    public String OrderId;
    //单据类型
    public String OrderType;

    public String ReturnType;
}
