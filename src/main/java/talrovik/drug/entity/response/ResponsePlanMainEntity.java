/*
 * Response record whose id and pdbh strings are private and reached only through their getters and
 * setters, unlike the public fields of ResponsePlanDetailEntity.
 */
package talrovik.drug.entity.response;

public class ResponsePlanMainEntity {

    private String id;
    private String pdbh;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPdbh() {
        return pdbh;
    }

    public void setPdbh(String pdbh) {
        this.pdbh = pdbh;
    }
}
