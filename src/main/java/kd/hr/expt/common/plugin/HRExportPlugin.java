/*
 * An export plugin: the events of an export that a caller's plugin may take part in. Every event
 * has an empty default, so a plugin implements only those it needs.
 */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
    }

    default void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
    }

    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
