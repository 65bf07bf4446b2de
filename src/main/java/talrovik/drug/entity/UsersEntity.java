/*
 * Record of a user's number and name, defaulting to empty strings.
 */
package talrovik.drug.entity;

public class UsersEntity {
    public int idno=0;
    public String userNO="";
    public String userName="";
}
