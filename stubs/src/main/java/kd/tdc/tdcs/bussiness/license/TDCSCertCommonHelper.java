/*
 * Stand-in for the host platform: the licence server. It always refuses.
 */
package kd.tdc.tdcs.bussiness.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TDCSCertCommonHelper {

    private TDCSCertCommonHelper() {
    }

    public static Map<String, Object> verifyCertByPersonId(String applicationNumber, String entityNumber, List<Long> personIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", "FORBID");
        result.put("DATA", Collections.singletonMap("message", "No licence is available for this application."));
        return result;
    }
}
