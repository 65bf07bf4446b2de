/*
 * Empty class DebugItem declares no fields or methods.
 */
package talrovik.drug.constants;

public class DebugItem {
}
