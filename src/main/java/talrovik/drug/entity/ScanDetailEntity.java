/*
 * Record pairing an order line's drug code with its DrugEntity.
 */
package talrovik.drug.entity;

public class ScanDetailEntity {
    public int idno;
    public String OrderId;
    public String BillNo;

    public String drugCode;
    public DrugEntity drugEntity;

}
