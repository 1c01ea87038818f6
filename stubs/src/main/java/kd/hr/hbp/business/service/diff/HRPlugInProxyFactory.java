/*
 * Stand-in for the host platform: makes the proxy of an extension interface.
 */
package kd.hr.hbp.business.service.diff;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(Object plugin, Class<T> type, String extensionPoint, Object filter) {
        return new HRPluginProxy<>(type);
    }
}
