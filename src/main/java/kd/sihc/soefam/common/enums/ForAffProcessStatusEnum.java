package kd.sihc.soefam.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Process statuses of a foreign-affairs application; an application in neither of these is in progress.
 */
public enum ForAffProcessStatusEnum {

    /**
     * The names are resolved once, when the enum initializes, so they keep the language that was
     * current then.
     */
    STATUS_COMP("C", ResManager.loadKDString("已完成", "ForAffProcessStatusEnum_0", "sihc-soefam-common")),

    STATUS_TERM("D", ResManager.loadKDString("已终止", "ForAffProcessStatusEnum_1", "sihc-soefam-common"));

    private final String key;

    private final String name;

    ForAffProcessStatusEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
