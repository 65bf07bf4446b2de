/*
 * Holds one spinner choice: getKey gives the value to store, while toString returns the display
 * text that an ArrayAdapter shows.
 */
package talrovik.drug.entity;

/**
 * 下拉框项目：key为取值，name为显示的文字
 */
public class BaseItem {
    private int id;
    private String key;
    private String name;

    public BaseItem(int id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
