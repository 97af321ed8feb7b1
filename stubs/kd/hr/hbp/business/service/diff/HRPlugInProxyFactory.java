// Stand-in for the HR platform's HRPlugInProxyFactory: proxies of an extension point; no extension is registered here.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> pluginType, String extPointName, Object filter) {
        return new HRPluginProxy<>(defaultPlugin);
    }
}
