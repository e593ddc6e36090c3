/*
 * The export service that the module offers through the platform's service dispatch.
 */
package kd.hr.expt.mservice.api;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

public interface IExportService {

    Result submitNewTask(Map<String, Object> params);

    Result recoveryTask(Long taskPkid);

    Result runConfirmPlugin(Map<String, Object> mapParam);

    Result beforeShowTemplateSelectListEvent(Map<String, Object> params);
}
