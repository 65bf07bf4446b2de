/*
 * Declares an empty public class JSON with no members.
 */
package talrovik.drug.Activity;

public class JSON {

}
