/*
 * Loads talent files by id in one query, with number, name, person, admin org and data status for
 * each row.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads talent files.
 */
public class TalentFileQueryService {

    private static final HRBaseServiceHelper TALENT_FILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");

    public DynamicObject[] listTalentFile(List<Long> talentFileIds) {
        // The filter uses "in", so an id that matches no talent file simply yields no row.
        return TALENT_FILE_HELPER.query("number,name,person,adminorg,datastatus",
                new QFilter[]{new QFilter("id", "in", talentFileIds)});
    }
}
