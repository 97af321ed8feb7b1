// Stand-in for the host platform's PieChart: a chart control keeping the series drawn on it.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();

    public PieChart(String key, IFormView view) {
        super(key, view);
    }

    public PieSeries createPieSeries(String name) {
        PieSeries pieSeries = new PieSeries(name);
        series.add(pieSeries);
        return pieSeries;
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    /** Removes every series drawn so far. */
    public void clearData() {
        series.clear();
    }
}
