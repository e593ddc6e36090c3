// Stand-in platform: the form runtime that opens forms from the module's form table and plays the user's actions on them.
/*
 * A form id is looked up in the module's form table (/kd/hr/expt/forms.json): its plugin class, the entity
 * it lists ("list") if it is a list form, its caption and its controls (key -> button, label, progressbar,
 * billlist, filtercontainer, field, gridview). A form id not in the table that names an entity of the store
 * opens that entity's list page. Any other form opens as a plain view without plugin.
 *
 * List pages are described in the data file's "lists" section (Store.settings), keyed by entity; every
 * member is optional:
 *   "lists": {
 *     "<entity>": {
 *       "caption": "Employees",                     the page caption (default: the entity's name)
 *       "columns": [{"key": "number", "caption": "No."}, "name", "dept.name"],
 *                                                   the columns shown (a bare key takes the field's name as
 *                                                   caption; default: the entity's fields except entries)
 *       "filters": [["status", "=", "C"], ["id", "in", [1, 2]]],   the filters set on the list
 *       "orderBy": "number desc",                   the list's order
 *       "provider": "kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider",
 *                                                   the list's data provider class (default: the standard one)
 *       "columnGroups": [{"key": "g1", "caption": "Contact", "columns": ["phone", "email"],
 *                         "settings": {"visible": 11}}],   a group without "settings" has no user settings
 *       "showZero": false,                          the list's zero-display option
 *       "plugins": ["x.y.MyListPlugin"],            the page's list plugins (AbstractFormPlugin subclasses)
 *       "pageCache": {"CheckRightAppId": "hrpi"}    page cache entries the page holds
 *     }
 *   }
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class Forms {
    /** What a user saw on a view: opened, rows, tip, error, success, message, confirm, answered, download, closed. */
    public record Event(FormView view, String kind, Object payload) {
    }

    /** A confirm box; it stays open until answered. */
    public record Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, Map<Integer, String> buttons) {
    }

    public static final List<Event> EVENTS = new CopyOnWriteArrayList<>();
    /** Every view opened, oldest first. */
    public static final List<FormView> VIEWS = new CopyOnWriteArrayList<>();
    private static final Set<Confirm> ANSWERED = ConcurrentHashMap.newKeySet();
    private static JSONObject table;

    private Forms() {
    }

    public static void record(FormView view, String kind, Object payload) {
        EVENTS.add(new Event(view, kind, payload));
    }

    public static FormView view(String pageId) {
        return VIEWS.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    private static synchronized JSONObject table() {
        if (table == null) {
            try (InputStream in = Forms.class.getResourceAsStream("/kd/hr/expt/forms.json")) {
                table = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("forms");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return table;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static void each(FormView view, Consumer<AbstractFormPlugin> call) {
        view.getPlugins().forEach(p -> call.accept((AbstractFormPlugin) p));
    }

    private static void eachList(FormView view, Consumer<HRDataBaseList> call) {
        view.getPlugins().stream().filter(p -> p instanceof HRDataBaseList).forEach(p -> call.accept((HRDataBaseList) p));
    }

    /** Opens a form as a user sees it open: creates its view and plugins and runs their opening events. */
    public static FormView open(FormShowParameter p, FormView parent) {
        String formId = p.getFormId();
        JSONObject def = table().getJSONObject(formId);
        MainEntityType type = Store.TYPES.get(formId.toLowerCase());
        String entity = def != null ? def.getString("list") : type != null && !(p instanceof BillShowParameter) ? formId : null;
        JSONObject lists = Store.settings.getJSONObject("lists");
        JSONObject list = entity == null || lists == null || lists.getJSONObject(entity) == null ? new JSONObject() : lists.getJSONObject(entity);
        FormView view = entity == null ? new FormView(p, parent) : new ListView(p, parent, entity);
        VIEWS.add(view);
        JSONObject controls = def != null ? def.getJSONObject("controls") : new JSONObject(Map.of("filtercontainerap", "filtercontainer"));
        controls.forEach((key, kind) -> {
            Control c = switch ((String) kind) {
                case "label" -> new Label(key);
                case "progressbar" -> new ProgressBar(key);
                case "filtercontainer" -> new FilterContainer(key);
                default -> new Control(key);
            };
            if (!"billlist".equals(kind) && !"gridview".equals(kind)) {
                view.addControl(c);
            }
        });
        List<String> plugins = new ArrayList<>();
        if (def != null && def.getString("plugin") != null) {
            plugins.add(def.getString("plugin"));
        }
        if (list.getJSONArray("plugins") != null) {
            plugins.addAll(list.getJSONArray("plugins").toJavaList(String.class));
        }
        for (String name : plugins) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) create(name);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        if (list.getJSONObject("pageCache") != null) {
            list.getJSONObject("pageCache").forEach((k, v) -> view.getPageCache().put(k, String.valueOf(v)));
        }
        if (p.getCaption() == null) {
            String caption = def != null ? def.getString("caption") : list.getString("caption");
            p.setCaption(caption != null ? caption : type != null ? type.getDisplayName() : formId);
        }
        EventObject e = new EventObject(view);
        each(view, pl -> pl.initialize());
        each(view, pl -> pl.registerListener(e));
        each(view, pl -> pl.preOpenForm(new PreOpenFormEventArgs(p)));
        record(view, "opened", JSON.toJSONString(p.getCustomParams())
                + (p instanceof BillShowParameter b ? " pk " + b.getPkId() + " " + b.getStatus() : ""));
        if (view instanceof ListView) {
            prepareList((ListView) view, list, p);
        }
        each(view, pl -> pl.beforeBindData(e));
        if (view instanceof ListView) {
            showRows((ListView) view);
        }
        each(view, pl -> pl.afterBindData(e));
        if (view instanceof ListView) {
            BillList bl = ((ListView) view).getBillList();
            bl.getAfterBindDataListeners().forEach(l -> l.afterBindData(new AfterBindDataEvent(bl)));
        }
        return view;
    }

    private static void prepareList(ListView view, JSONObject d, FormShowParameter p) {
        BillList list = view.getBillList();
        MainEntityType type = Store.type(list.getEntityId());
        List<Object> cols = d.getJSONArray("columns") != null ? d.getJSONArray("columns")
                : type.getProperties().stream().filter(pr -> !(pr instanceof EntryProp) && !"id".equals(pr.getName()))
                        .map(pr -> (Object) pr.getName()).toList();
        Map<String, ListField> fields = new HashMap<>();
        for (Object c : cols) {
            JSONObject col = c instanceof JSONObject ? (JSONObject) c : new JSONObject(Map.of("key", c));
            ListField f = new ListField(col.getString("key"));
            IDataEntityProperty prop = type.getProperty(f.getKey());
            f.setSrcFieldProp(prop);
            f.setCaption(col.getString("caption") != null ? col.getString("caption") : prop != null ? prop.getDisplayName() : f.getKey());
            list.getColumns().add(f);
            fields.put(f.getKey(), f);
        }
        ListGridView grid = new ListGridView("gridview");
        list.getItems().add(grid);
        Map<String, ListColumnGroup> groupOf = new HashMap<>();
        JSONArray groups = d.getJSONArray("columnGroups");
        for (int i = 0; groups != null && i < groups.size(); i++) {
            JSONObject g = groups.getJSONObject(i);
            ListColumnGroup group = new ListColumnGroup(g.getString("key"), g.getString("caption"), g.getJSONObject("settings"));
            for (String key : g.getJSONArray("columns").toJavaList(String.class)) {
                group.getItems().add(fields.get(key));
                groupOf.put(key, group);
            }
        }
        for (IListColumn c : list.getColumns()) {
            Object item = groupOf.containsKey(c.getListFieldKey()) ? groupOf.get(c.getListFieldKey()) : c;
            if (!grid.getItems().contains(item)) {
                grid.getItems().add(item);
            }
        }
        list.getListUserOption().setShowZero(d.getBooleanValue("showZero"));
        List<QFilter> filters = new ArrayList<>();
        JSONArray fs = d.getJSONArray("filters");
        for (int i = 0; fs != null && i < fs.size(); i++) {
            JSONArray f = fs.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.size() > 2 ? f.get(2) : null));
        }
        String orderBy = d.getString("orderBy");
        if (p instanceof ListShowParameter) {
            FilterParameter fp = ((ListShowParameter) p).getListFilterParameter();
            filters.addAll(fp.getQFilters());
            orderBy = fp.getOrderBy() != null ? fp.getOrderBy() : orderBy;
        }
        eachList(view, pl -> pl.beforeCreateListColumns(new BeforeCreateListColumnsArgs(list.getColumns())));
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs();
        String provider = d.getString("provider");
        pa.setListDataProvider((IListDataProvider) create(provider != null ? provider : ListDataProvider.class.getName()));
        eachList(view, pl -> pl.beforeCreateListDataProvider(pa));
        ((ListDataProvider) pa.getListDataProvider()).setBillList(list);
        list.setProvider(pa.getListDataProvider());
        FilterContainer fc = view.getControl("filtercontainerap");
        if (fc != null) {
            fc.fireInit();
        }
        SetFilterEvent fe = new SetFilterEvent(filters, orderBy);
        eachList(view, pl -> pl.setFilter(fe));
        list.setFilter(fe.getQFilters(), fe.getOrderBy());
    }

    /** Loads the page's rows through the provider; each cell goes through packageData. Records the table shown. */
    private static void showRows(ListView view) {
        BillList list = view.getBillList();
        view.getRows().clear();
        view.getRows().addAll(list.getListModel().getProvider().getData(0, Integer.MAX_VALUE));
        List<ListField> fields = list.getListFields();
        List<List<String>> shown = new ArrayList<>();
        shown.add(fields.stream().map(ListField::getCaption).toList());
        for (DynamicObject row : view.getRows()) {
            List<String> cells = new ArrayList<>();
            for (ListField f : fields) {
                Object v = row.get(f.getKey());
                PackageDataEvent pe = new PackageDataEvent(list, row, f.getKey(),
                        v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : v);
                eachList(view, pl -> pl.packageData(pe));
                cells.add(pe.getFormatValue() == null ? "" : pe.getFormatValue().toString());
            }
            shown.add(cells);
        }
        for (ListSelectedRow r : list.getSelectedRows()) {
            if (r.getName() == null) {
                r.setName(nameOf(view, r.getPrimaryKeyValue()));
            }
        }
        record(view, "rows", shown);
    }

    private static String nameOf(ListView view, Object pk) {
        return view.getRows().stream().filter(r -> r.getPkValue().equals(pk)).findFirst().map(r -> r.getString("name")).orElse(null);
    }

    /** Selects rows of a list by primary key, or all rows shown. */
    public static void select(ListView view, List<?> pks, boolean all) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        List<Object> shown = view.getRows().stream().map(DynamicObject::getPkValue).toList();
        // selected rows come in the list's order; rows not shown follow
        for (Object pk : all ? shown : pks.stream().map(Store::normalizeKey)
                .sorted(Comparator.comparingInt(k -> shown.contains(k) ? shown.indexOf(k) : shown.size())).toList()) {
            ListSelectedRow r = new ListSelectedRow(pk);
            r.setName(nameOf(view, r.getPrimaryKeyValue()));
            rows.add(r);
        }
        view.getBillList().putSelectedRows(rows);
        view.getBillList().setSelectedAll(all);
    }

    public static void click(FormView view, String key) {
        Control c = view.getControl(key);
        EventObject e = new EventObject(c != null ? c : new Control(key));
        if (view.isClickListened(key)) {
            each(view, pl -> pl.click(e));
        }
    }

    public static void setValue(FormView view, String field, Object value) {
        view.setValue(field, value);
    }

    /** Answers the latest open confirm box of the view (of any view when null); false when there is none. */
    public static boolean answer(FormView view, MessageBoxResult result) {
        for (int i = EVENTS.size() - 1; i >= 0; i--) {
            Event ev = EVENTS.get(i);
            if ("confirm".equals(ev.kind()) && (view == null || ev.view() == view) && ANSWERED.add((Confirm) ev.payload())) {
                Confirm c = (Confirm) ev.payload();
                record(ev.view(), "answered", result);
                if (c.listener() != null) {
                    ((AbstractFormPlugin) c.listener().getPlugin())
                            .confirmCallBack(new MessageBoxClosedEvent(ev.view(), c.listener().getCallBackId(), result));
                }
                return true;
            }
        }
        return false;
    }

    /** One tick of the view's started progress bars; false when none is started. */
    public static boolean tick(FormView view) {
        boolean ticked = false;
        for (Control c : view.getControls()) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isStarted() && !view.isClosed()) {
                ticked = true;
                for (ProgresssListener l : ((ProgressBar) c).getListeners()) {
                    l.onProgress(new ProgressEvent((ProgressBar) c));
                }
            }
        }
        return ticked;
    }

    /** Closes the view unless a plugin cancels in beforeClosed; true when it is closed. */
    public static boolean close(FormView view) {
        if (view.isClosed()) {
            return true;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        each(view, pl -> pl.beforeClosed(e));
        if (e.isCancel()) {
            return false;
        }
        view.setClosed();
        record(view, "closed", null);
        return true;
    }

    /** Clicks the hyperlink of a row; unless a plugin cancels, the record opens for viewing. */
    public static void hyperlink(ListView view, Object pk) {
        BillList list = view.getBillList();
        list.setFocusRowPkId(Store.normalizeKey(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new EventObject(list));
        eachList(view, pl -> pl.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(list.getEntityId());
            bill.setPkId(list.getFocusRowPkId());
            bill.setStatus(OperationStatus.VIEW);
            view.showForm(bill);
        }
    }

    public static void rowClick(ListView view, Object pk) {
        view.getBillList().setFocusRowPkId(Store.normalizeKey(pk));
        ListRowClickEvent e = new ListRowClickEvent(view.getBillList());
        eachList(view, pl -> pl.listRowClick(e));
    }
}
