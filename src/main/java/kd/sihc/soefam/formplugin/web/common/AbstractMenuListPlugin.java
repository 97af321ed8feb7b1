/*
 * Base class for left-menu form plugins: subclasses supply the map from menu control keys to page
 * ids, the default key, the counts and the list display. Click listeners are registered on every
 * mapping key. Before data binding, counts are computed and the default item is activated, and
 * each click on a mapped key recounts, refreshes the parent and activates that item. Activation
 * resets every mapped control to the inactive style, applies the active style to the chosen one
 * and then calls showList.
 */
package kd.sihc.soefam.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sihc.soefam.common.utils.StopWatchUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 左侧菜单基类
 * 抽象的动作：
 * 1 子类实现标准的页面与pageKey 对应关系
 * 2 子类实现菜单总数计算
 */
public abstract class AbstractMenuListPlugin extends AbstractFormPlugin {
    /**
     * 异步线程池.用于加快查询
     */
    public static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newExecutorService(AbstractMenuListPlugin.class.getName(), 16);

    /**
     * 定义点击左侧菜单项目中对应的分页类型，实现类中自行定义
     *
     * @return key: 菜单中点击项目的key, page id: 展示页面id
     */
    public abstract Map<String, String> getPageMapping();

    /**
     * 定义初始化，左侧菜单默认选中的菜单项目的key。实现类中自行定义
     */
    public abstract String defaultActiveKey();

    /**
     * 点击后的菜单标签样式
     */
    public String getActiveStyle() {
        return "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    }

    /**
     * 默认菜单标签样式
     */
    public String getNoActiveStyle() {
        return "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    }

    /**
     * 统计点击左侧菜单的总数
     */
    public void doTotalData() {
    }

    /**
     * 点击左侧菜单后刷新父页面
     */
    public void refreshParentView() {
    }


    /**
     * 用于绑定事件监听
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only mapping keys get listeners, so a menu item reacts to clicks only if getPageMapping
        // contains its key.
        addClickListeners(getPageMapping().keySet().toArray(new String[0]));
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        //计算当前页面总数
        doTotalData();

        // 默认选中选项
        String pageKey = getPageMapping().get(defaultActiveKey());
        clickActiveOrder(defaultActiveKey(), pageKey);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String actionKey = source.getKey();
        String actionPage = getPageMapping().get(actionKey);
        // A click whose key has no page id, missing or empty, returns before any count or parent
        // refresh.
        if (StringUtils.isEmpty(actionPage)) {
            return;
        }
        //计算菜单总数
        doTotalData();

        //刷新父页面
        refreshParentView();
        clickActiveOrder(actionKey, actionPage);
    }

    /**
     *
     * @param actionKey 点击项目的key
     * @param pageName 点击项目展示的页面id
     */
    private void clickActiveOrder(String actionKey, String pageName) {
        final StopWatch stopWatch = StopWatchUtils.startWatchTime();
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", getActiveStyle());
        style.put("cstyles", getNoActiveStyle());

        // Every item is reset first and then the chosen one is set; in the reverse order the
        // chosen item would end up inactive.
        getPageMapping().forEach((key, value) -> getView().updateControlMetadata(key, style));

        getView().updateControlMetadata(actionKey, selectedStyle);

        // The list opens only after the styles are updated, and the elapsed time is logged with
        // the page id.
        showList(pageName, actionKey);
        StopWatchUtils.stopWatchTime(stopWatch, AbstractMenuListPlugin.class, "clickActiveOrder", pageName);
    }

    /**
     * @param pageName called by {@link #clickActiveOrder(String, String)}
     * @param actionKey called by {@link #clickActiveOrder(String, String)}
     */
    protected abstract void showList(String pageName, String actionKey);
}
