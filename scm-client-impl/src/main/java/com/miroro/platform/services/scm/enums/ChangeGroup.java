/*
 * Bundles ChangeAction values into named groups. Each group's arguments are copied into a HashSet
 * when the constant is built, so duplicate actions collapse to one.
 */
package com.miroro.platform.services.scm.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a set of ChangeAction(s).
 *
 */
public enum ChangeGroup {
    SCM_CLIENT(ChangeAction.INVALIDATE_CONFIG, ChangeAction.INVALIDATE_CONFIG_CLIENT,
            ChangeAction.CLEAR_CONFIG_CACHE, ChangeAction.CLEAR_CONFIG_CACHE_CLIENT,
            ChangeAction.LOG_CONFIG, ChangeAction.LOG_CONFIG_CLIENT),
    COMMITTED_CHANGES(ChangeAction.INVALIDATE_CONFIG);

    /**
     * Package-private and mutable, and getChangeActions returns this same set. A change made
     * through it alters the group for every user of the constant.
     */
    Set<ChangeAction> changeActions;

    private ChangeGroup(ChangeAction... changeActions) {
        this.changeActions = new HashSet<ChangeAction>(Arrays.asList(changeActions));
    }


    public Set<ChangeAction> getChangeActions() {
        return changeActions;
    }


}
