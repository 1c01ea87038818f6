/*
 * Stand-in for the host platform: the permission service. It answers from the grants a caller
 * sets; without a grant a user has no permission.
 */
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    private static final Map<String, HasPermOrgResult> GRANTS = new HashMap<>();

    private PermissionServiceHelper() {
    }

    /** Grants a permission item of an entity to a user, in all organizations or in the ones given. */
    public static void grant(long userId, String entityNum, String permItemId, boolean allOrgs, Long... orgIds) {
        GRANTS.put(userId + "/" + entityNum + "/" + permItemId, new HasPermOrgResult(allOrgs, Arrays.asList(orgIds)));
    }

    public static void clearGrants() {
        GRANTS.clear();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult granted = GRANTS.get(userId + "/" + entityNum + "/" + permItemId);
        return granted == null ? new HasPermOrgResult(false, Collections.<Long>emptyList()) : granted;
    }
}
