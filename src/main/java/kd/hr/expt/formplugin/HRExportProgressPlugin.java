/*
 * Submits an export task to a remote service and shows its progress on a form page. On each
 * progress-bar tick it reads a shared cache, and once a result map appears it downloads the file
 * and shows the totals. afterBindData starts the bar, marks the page as started and submits the
 * task, then stores the returned task id in the page cache. Polling, close handling, termination
 * and moving to the background all look up that id. A close while the task runs becomes a
 * confirmation that either registers a global background task or terminates the task. The start
 * and finish page-cache flags and the canClose field decide whether a close may go through.
 */
package kd.hr.expt.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.expt.business.ExportCallBack;
import kd.hr.expt.business.ExportProgressHelper;
import kd.hr.expt.business.ExportTaskClick;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * @Desc: 数据导出进度页面
 */
public class HRExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
	protected static final Log log = LogFactory.getLog(HRExportProgressPlugin.class);
	/**
	 * 缓存用key
	 */
	protected static final String CACHEKEY_ISSTART = "isstart";
	/**
	 * Set to true only by complete, so a close after the result has arrived is no longer
	 * intercepted.
	 */
	protected static final String CACHEKEY_ISFINISHED = "isfinished";

	protected static final String BACKGROUND_ACTIONID = "background_actionid";
	/**
	 * 进度条控件Id
	 */
	protected static final String KEY_PROGRESSBAR = "progressbarap";
	/**
	 * Callback id of the confirm raised by beforeClosed: Yes moves the task to the background, and
	 * any other result terminates it.
	 */
	protected static final String CONFIRMED_TOBACKGROUND_OR_SUSPEND = "CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND";
	protected static final String CONFIRMED_SUSPEND = "CLOSE_CONFIRMED_SUSPEND";
	protected static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";
	/**
	 * Held per plugin instance and set true only by closeForm, so beforeClosed can tell an
	 * explicit close from a user close.
	 */
	protected boolean canClose = false;

	/**
	 * Reads the getCurrentAppCacheKey key from the page cache; a missing or blank value counts as
	 * false, and any text other than "true" in any letter case parses to false.
	 */
	protected boolean isSuspending() {
		String suspending = getPageCache().get(getCurrentAppCacheKey());
		if (StringUtils.isBlank(suspending)) {
			return false;
		}
		return Boolean.parseBoolean(suspending);
	}

	/**
	 * Same parse rule as isSuspending: missing, blank or non-"true" text means not started.
	 */
	protected boolean isStart() {
		String start = getPageCache().get(CACHEKEY_ISSTART);
		if (StringUtils.isBlank(start)) {
			return false;
		}
		return Boolean.parseBoolean(start);
	}

	protected void setStart(boolean start) {
		getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
	}

	@ExcludeFromJacocoGeneratedReport
	protected boolean isFinished() {
		String finished = getPageCache().get(CACHEKEY_ISFINISHED);
		if (StringUtils.isBlank(finished)) {
			return false;
		}
		return Boolean.parseBoolean(finished);
	}

	protected void setFinished(boolean finished) {
		getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
	}

	/**
	 * 注册监听器
	 *
	 * @param eventObject
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Hooks this plugin into the bar so that onProgress runs on every tick; the click ids
		// below must match the keys handled in click.
		ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
		progressbar.addProgressListener(this);
		addClickListeners("btncancel","tobackgroud","close","showhistory","exportfilename");
	}

	/**
	 * 进度条初始化
	 *
	 * @param eventObject
	 */
	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		// The order matters: setStart runs before the task is submitted, so a close during
		// submission already takes the guarded branch of beforeClosed; startExportTask may itself
		// close the form on failure.
		initLabelText();
		this.startBar();
		this.setStart(true);
		this.startExportTask();
	}

	/**
	 * 处理标签文字
	 */
	protected void initLabelText() {
		String exportFileName = (String) this.getFormShowParameter().getCustomParam("exportFileName");
		ExportProgressHelper.initText(this.getView(), exportFileName);
	}

	/**
	 * Does nothing for a null or empty map. Example: timeRemaining 125 gives minute 2 and second
	 * 5, shown as "2分5秒"; 120 gives only "2分"; null or 0 gives an empty text. The bill counts are
	 * cast to String, so any other type throws and is caught in onProgress.
	 */
	protected void progressLabelText(Map<String, Object> data) {
		String remainingTime = "";
		String curExecuteNum = "";
		String totalNum = "";
		if (MapUtils.isNotEmpty(data)) {
			Integer timeRemaining = (Integer) data.get("timeRemaining");
			if (timeRemaining != null && timeRemaining > 0) {
				int minute = timeRemaining / 60;
				int second = timeRemaining % 60;
				StringBuilder sb = new StringBuilder();
				if (minute > 0) {
					sb.append(minute).append(ResManager.loadKDString("分",
							HiesExportRes.HRExportProgressPlugin_16.resId(), "hrmp-hies-export"));
				}
				if (second > 0) {
					sb.append(second).append(ResManager.loadKDString("秒",
							HiesExportRes.HRExportProgressPlugin_17.resId(), "hrmp-hies-export"));
				}
				remainingTime = sb.toString();
			}
			curExecuteNum = (String) data.get("finishedBillCount");
			totalNum = (String) data.get("totalBillCount");
			Integer progress = (Integer) data.get("progress");
			// A missing or zero progress is shown as 1.
			if (progress == null || progress == 0) {
				progress = 1;
			}
			ExportProgressHelper.progressText(this.getView(), curExecuteNum, totalNum, remainingTime, progress);
		}
	}

	/**
	 * Each missing key falls back to the localized unknown text; totalBillCount goes through
	 * String.valueOf, so non-string values are accepted.
	 */
	protected void completeLabelText(Map<String, String> result) {
		// 未知
		String unKnowMsg = ResManager.loadKDString("未知", HiesExportRes.HRExportProgressPlugin_2.resId(),
				"hrmp-hies-export");
		String totalNum = result.containsKey("totalBillCount") ? String.valueOf(result.get("totalBillCount"))
				: unKnowMsg;
		String totalCostTime = result.containsKey("totalCostStr") ? result.get("totalCostStr") : unKnowMsg;
		ExportProgressHelper.completeText(this.getView(), totalNum, totalCostTime);
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		String taskId = this.getTaskPKId();
		// Nothing is polled until startExportTask has stored a task id.
		if (StringUtils.isBlank(taskId)) {
			return;
		}
		// 查询任务状态
		IHRAppCache cache = HRAppCache.get("hies");
		Map<String, String> result = (Map<String, String>) cache
				.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.EXPORT, "result"), Map.class);
		try {
			// The result entry is checked before the processing entry, so once it exists, complete
			// runs on every later tick; the hasDownLoadFile flag keeps the download to one.
			if (result != null) {
				// 完成的处理
				this.complete(result, progressEvent);
				return;
			}
			Map<String, Object> data = (Map<String, Object>) cache
					.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.EXPORT, "processing"),
							Map.class);
			if (data == null) {
				return;
			}
			Integer progress = (Integer) data.get("progress");
			if (progress != null) {
				// 执行中的处理
				if (progress >= 100) {
					progress = 99;
				} else if (progress == 0) {
					progress = 1;
				}
				progressEvent.setProgress(progress);
				this.progressLabelText(data);
			}
		} catch (Exception e) {
			log.error(e);
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	/**
	 * 给用户一个确认框,询问是否结束导出
	 *
	 * @param beforeClosedEvent
	 */
	@ExcludeFromJacocoGeneratedReport
	@Override
	public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
		// When the page is started and not suspending, a close goes through if canClose or the
		// finished flag is set, or if no task id exists yet. Otherwise the user is asked and the
		// close is cancelled. When the page is not started, or is suspending, the close is always
		// cancelled.
		if (this.isStart() && !this.isSuspending()) {
			if (!this.canClose && !this.isFinished()) {
				if (StringUtils.isNotBlank(this.getTaskPKId())) {
					Map<Integer, String> btNameMap = new HashMap<>(16);
					btNameMap.put(MessageBoxResult.Yes.getValue(),
							ResManager.loadKDString("转入后台", HiesExportRes.HRExportProgressPlugin_3.resId(),
									"hrmp-hies-export"));
					btNameMap.put(MessageBoxResult.Cancel.getValue(),
							ResManager.loadKDString("终止", HiesExportRes.HRExportProgressPlugin_4.resId(),
									"hrmp-hies-export"));
					this.getView().showConfirm(ResManager.loadKDString("正在准备导出数据，确认终止吗？",
									HiesExportRes.HRExportProgressPlugin_5.resId(), "hrmp-hies-export"), "",
							MessageBoxOptions.OKCancel, null,
							new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND_OR_SUSPEND, this), btNameMap);
					// Polling pauses while the dialog is open; nothing in this class restarts the
					// bar, but both dialog outcomes close the form.
					this.stopBar();
					beforeClosedEvent.setCancel(true);
				}
			}
		} else {
			beforeClosedEvent.setCancel(true);
		}
	}

	/**
	 * 处理确认框回调：转入后台或终止导出
	 *
	 * @param messageBoxClosedEvent
	 */
	@ExcludeFromJacocoGeneratedReport
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the combined callback acts on a non-Yes result, which terminates the task. The
		// other two act on Yes alone.
		switch (callBackId) {
			case CONFIRMED_TOBACKGROUND_OR_SUSPEND:
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// 转入后台
					this.toBackground();
				} else {
					this.suspendExport();
				}
				break;
			case CONFIRMED_TOBACKGROUND:
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// 转入后台
					this.toBackground();
				}
				break;
			case CONFIRMED_SUSPEND:
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// 终止
					this.suspendExport();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	/**
	 * 启动进度条
	 */
	protected void startBar() {
		ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
		bar.start();
	}

	protected void stopBar() {
		ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
		bar.stop();
	}

	protected void closeForm() {
		// 显式关闭需动态指定关闭标识
		this.canClose = true;
		this.getView().close();
	}

	protected void startExportTask() {
		// 开始导出
		getPageCache().put("taskTraceId", RequestContext.get().getTraceId());
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		String serviceAppId = (String) formShowParameter.getCustomParam("ServiceAppId");
		String queryEntityId = (String) params.get("queryEntityId");
		// An entity id, when given, overrides ServiceAppId with the app id from that entity's
		// metadata.
		if (StringUtils.isNotEmpty(queryEntityId)) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(queryEntityId);
			serviceAppId = dataEntityType.getAppId();
		}
		String routeAppId = MethodUtil.getRouteAppId(serviceAppId);
		// The custom-params map is extended in place with the start time, the route app id and the
		// serialized request context before being sent; routeAppId also selects where the service
		// call is dispatched.
		params.put("userStartTime", new Date().getTime());
		params.put("routeAppId", routeAppId);
		params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
		Result result = DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", routeAppId,
				IExportService.class.getSimpleName(), "submitNewTask", new Object[]{params});
		// On success the returned data is stored as the task id string that every later step
		// reads. On failure the message is shown and the form closes through closeForm, whose
		// canClose lets beforeClosed pass.
		if (result.isSuccess()) {
			getPageCache().put("export_taskPKid", String.valueOf(result.getData()));
		} else {
			this.getView().showMessage(result.getMsg());
			this.stopBar();
			this.closeForm();
		}
	}

	protected void complete(Map<String, String> result, ProgressEvent progressEvent) {
		// Setting the finished flag first means a close raised after this point goes through
		// without a confirm.
		this.setFinished(true);
		if (getPageCache().get("hasDownLoadFile") == null) {
			this.downLoad(result);
			getPageCache().put("hasDownLoadFile", "true");
		}
		progressEvent.setProgress(100);
		this.completeLabelText(result);
		this.stopBar();
		// Removes this task's suspend key from the entity's app cache once the task has ended.
		this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());

		// A "true" sysTerminator flag adds an error tip carrying the trace id saved by
		// startExportTask.
		if ("true".equals(result.get("sysTerminator"))) {
			String tip = String.format(
					Locale.ROOT,
					ResManager.loadKDString(
							"任务处理异常！traceId:%s 请联系管理员。",
							"HRExportProgressPlugin_18",
							"hrmp-hies-export"),
					getPageCache().get("taskTraceId"));
			getView().showErrorNotification(tip);
		}
	}

	/**
	 * A present but blank filePatch triggers nothing, while an absent result or key shows a tip that the
	 * file is still being generated.
	 */
	protected void downLoad(Map<String, String> result) {
		if (result != null && result.containsKey("filePatch")) {
			// 处理成功,进行文件下载
			String filePatch = result.get("filePatch");
			if (StringUtils.isNotBlank(filePatch)) {
				String url = ExcelUtil.getDownloadUrl(filePatch, this.getEntityNumber(), "4730fc9f000004ae");
				this.getView().download(url);
			}
		} else {
			// 文件正在生成，生成成功后将会自动下载。
			String fileGenNotice = ResManager.loadKDString("文件正在生成，生成成功后将会自动下载。",
					HiesExportRes.HRExportProgressPlugin_11.resId(), "hrmp-hies-export");
			this.getView().showTipNotification(fileGenNotice);
		}
	}

	/**
	 * 获取当前实体编号所在的应用缓存区
	 */
	protected IAppCache getCurrentAppCache() {
		// The app is resolved from the metadata of the entity named by the formId custom param.
		return AppCache.get(EntityMetadataCache.getDataEntityType(this.getEntityNumber()).getAppId());
	}

	/**
	 * 应用缓存区获取暂停标识的key
	 */
	protected String getCurrentAppCacheKey() {
		// Example: formId "abc" with task id "12" gives "EXPT_SUSPEND_abc_12"; before a task id
		// exists it is just "EXPT_SUSPEND_abc".
		String taskId = StringUtils.isNotBlank(this.getTaskPKId()) ? "_" + this.getTaskPKId() : "";
		return "EXPT_SUSPEND_" + this.getEntityNumber() + taskId;
	}

	@ExcludeFromJacocoGeneratedReport
	protected void toBackground() {
		// 转入后台执行逻辑，退出界面 然后调用登记全局任务接口 需要把任务id 传递过去
		this.closeForm();
		// 构建全局任务入参
		String taskPKId = this.getTaskPKId();
		if (StringUtils.isBlank(taskPKId)) {
			return;
		}
		String key = MethodUtil.getTaskCachePath(taskPKId, "export", "ball");
		IHRAppCache cache = HRAppCache.get("hies");
		TaskInfo taskInfo = cache.get(key, TaskInfo.class);
		Map<String, String> result = (Map<String, String>) cache
				.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.EXPORT, "result"), Map.class);
		// A stored TaskInfo under the "ball" path means the task was already moved to the
		// background, and a result means it has finished; either way no second global task is
		// created.
		if (taskInfo != null || result != null) {
			// 已完成或者已经转后台任务，不重复处理
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		Object filename = params.getOrDefault("exportFileName", "");
		// The file name defaults to an empty string; the click and callback handlers are passed as
		// class names for the global task to use later.
		IEGlobalTaskUtil.createNewGlobalTask("export", this.getView(), taskPKId, (String) filename,
				ExportTaskClick.class.getName(), ExportCallBack.class.getName());
	}

	protected String getTaskPKId() {
		// Null until startExportTask succeeds.
		return this.getPageCache().get("export_taskPKid");
	}

	@ExcludeFromJacocoGeneratedReport
	@Override
	public void click(EventObject evt) {
		String controlKey = ((Control) evt.getSource()).getKey();
		IFormView view = this.getView();
		switch (controlKey) {
			case "btncancel":
				IHRAppCache cache = HRAppCache.get("hies");
				String status = (String) cache
						.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.EXPORT, "status"),
								String.class);
				// A cached "stop" status blocks a second termination request before any confirm is
				// shown.
				if ("stop".equals(status)) {
					view.showTipNotification(ResManager.loadKDString("任务已终止，无法多次终止。",
							HiesExportRes.HRExportProgressPlugin_15.resId(), "hrmp-hies-export"));
					break;
				}
				view.showConfirm(ResManager.loadKDString("确认要终止导出任务？",
								HiesExportRes.HRExportProgressPlugin_9.resId(), "hrmp-hies-export"),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_SUSPEND, this));
				break;
			case "tobackgroud":
				view.showConfirm(ResManager.loadKDString("确认要把导出转为后台执行？",
						HiesExportRes.HRExportProgressPlugin_10.resId(), "hrmp-hies-export"), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND, this));
				break;
			case "close":
				// Because closeForm sets canClose, this close skips the confirm in beforeClosed
				// and neither terminates nor backgrounds the task here.
				this.closeForm();
				break;
			case "showhistory":
				TaskInfoHelper.showHistory(this.getView(), OprType.EXPORT.getValue(),
						(String) view.getFormShowParameter().getCustomParam("oprFormId"));
				break;
			case "exportfilename":
				IHRAppCache historyCache = HRAppCache.get("hies");
				Map<String, String> historyResult = (Map<String, String>) historyCache
						.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.EXPORT, "result"),
								Map.class);
				// Re-reads the cached result and runs the same download path as complete, letting
				// the user fetch the file again.
				downLoad(historyResult);
				break;
			default:
				break;
		}
	}

	/**
	 * 如果不是点击的转入后台按钮，比如点击了确定，意味着用户确定要停止当前的导出任务。
	 */
	@ExcludeFromJacocoGeneratedReport
	protected void suspendExport() {
		// 调用任务服务终止当前任务
		boolean terminatorFlag = TaskService.terminatorTask(this.getTaskPKId(), ImportCacheKeyType.EXPORT);
		// 提示终止结果
		IFormView parentView = this.getView().getParentView();
		if (terminatorFlag) {
			parentView.showSuccessNotification(ResManager.loadKDString("已通知系统终止导出。",
					HiesExportRes.HRExportProgressPlugin_12.resId(), "hrmp-hies-export"));
			this.suspendLog();
		} else {
			parentView.showTipNotification(ResManager.loadKDString("终止任务失败，请重试。若多次失败，请联系管理员。",
					HiesExportRes.HRExportProgressPlugin_13.resId(), "hrmp-hies-export"));
		}
		// Sends the parent view's queued actions, including the notification above, with this
		// response.
		this.getView().sendFormAction(parentView);
		// Keeps the start flag true so beforeClosed takes its first branch, where canClose from
		// closeForm lets the close through; with false, its else branch would cancel the close.
		this.setStart(true);
		this.closeForm();
	}

	protected void suspendLog() {

	}

	protected FormShowParameter getFormShowParameter() {
		return getView().getFormShowParameter();
	}

	/**
	 * The formId custom param feeds the suspend cache key, the app cache lookup and the download
	 * URL.
	 */
	protected String getEntityNumber() {
		return (String) this.getFormShowParameter().getCustomParam("formId");
	}
}
