// Stand-in for the host platform's PieSeries: a named series of a pie chart and its items.
package kd.bos.form.chart;

public class PieSeries {

    private final String name;

    private ItemValue[] data = new ItemValue[0];

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }
}
