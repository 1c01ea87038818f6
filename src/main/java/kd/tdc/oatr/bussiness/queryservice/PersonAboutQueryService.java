/*
 * Maps person ids to their quit flag in hrpi_person, read with one query.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads persons.
 */
public class PersonAboutQueryService {

    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    /**
     * Person id to whether the person has quit.
     */
    public Map<Long, Boolean> getPersonInAndQuit(List<Long> personIds) {
        Map<Long, Boolean> quit = new HashMap<>(personIds.size());
        // Ids with no stored person get no key, so a lookup on them returns null, not false.
        for (DynamicObject person : PERSON_HELPER.query("isquit", new QFilter[]{new QFilter("id", "in", personIds)})) {
            quit.put(person.getLong("id"), person.getBoolean("isquit"));
        }
        return quit;
    }
}
