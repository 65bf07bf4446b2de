/*
 * Request body wrapping a single pdbh string behind a getter and setter.
 */
package talrovik.drug.entity.request;

public class RequestPlanMain {

    private String pdbh;

    public String getPdbh() {
        return pdbh;
    }

    public void setPdbh(String pdbh) {
        this.pdbh = pdbh;
    }
}
