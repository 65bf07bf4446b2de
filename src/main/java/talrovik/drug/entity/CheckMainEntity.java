package talrovik.drug.entity;

/**
 * Every field except idno and checks is a String, even Qty. These start null, and checks starts
 * false.
 */
public class CheckMainEntity {
    public int idno;
    //收货单号
    public String billNo;

    //业务类型
    public String FunType;
    //单据类型
    public String OrderType;
    public String ReturnType;


    //供应商
    public String CustomerId;
    public String CustomerName;

    //入库、出库
    public String InOutDate;
    /**
     * PaperworkType is a String here, while ConfigParams.paperworkType is an int.
     */
    //证件类型
    public String PaperworkType;
    public String PaperworkId;
    //数量
    public String Qty;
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

    //单据状态
    public String BillState;

    public boolean checks;
}
