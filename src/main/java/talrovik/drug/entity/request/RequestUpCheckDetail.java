/*
 * One detail line of an upload request, with code, product attributes, customer name and quantity
 * all held as strings.
 */
package talrovik.drug.entity.request;

public class RequestUpCheckDetail {
    public String Code;

    public String ProductCode;
    public String ProductName;
    public String Spec;
    public String PackageSpec;
    public String ProdType;
    public String AuthorizedNo;

    public String CustomerName;
    public String Quantity;
}
