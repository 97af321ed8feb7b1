// Stand-in for the HR platform's HRExportPlugin: what a list plug-in hears while its list is exported.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
