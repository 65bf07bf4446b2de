/*
 * Record of one order line linking order, customer and drug code to a nested DrugEntity; reference
 * fields start null.
 */
package talrovik.drug.entity;

public class CheckDetailEntity {
    public int idno;
    public String OrderId;
    public String BillNo;

    //供应商
    public String CustomerId;
    public String CustomerName;
    //业务类型
    public String FunType;
    public String OrderType;

    public String drugCode;

    public boolean checks;

    public DrugEntity drugEntity;

}
