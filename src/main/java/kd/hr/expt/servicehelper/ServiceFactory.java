/*
 * Registers the module's services for the platform's dispatch, which asks this package's factory
 * for a service by its name.
 */
package kd.hr.expt.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.hr.expt.mservice.ExportServiceImpl;
import kd.hr.expt.mservice.api.IExportService;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IExportService.class.getSimpleName(), new ExportServiceImpl());
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
