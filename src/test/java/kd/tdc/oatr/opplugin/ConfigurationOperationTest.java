/*
 * Runs the save, enable, submit and delete operations of configuration entities through the Host
 * harness, then checks the refusal messages and the stored state. Each delete test passes a used
 * and an unused record in one call, which shows the check is made per record: the used one
 * survives and the unused one is removed. The talent-map tests start from configs built by
 * Host.talentMap and change one value or JSON fragment at a time, so that each case triggers a
 * single check.
 */
package kd.tdc.oatr.opplugin;

import static kd.tdc.oatr.opplugin.Host.USER;
import static kd.tdc.oatr.opplugin.Host.create;
import static kd.tdc.oatr.opplugin.Host.load;
import static kd.tdc.oatr.opplugin.Host.messages;
import static kd.tdc.oatr.opplugin.Host.option;
import static kd.tdc.oatr.opplugin.Host.run;
import static kd.tdc.oatr.opplugin.Host.runOn;
import static kd.tdc.oatr.opplugin.Host.save;
import static kd.tdc.oatr.opplugin.Host.talentMap;
import static kd.tdc.oatr.opplugin.Host.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Activity templates, evaluation and tool schemes, grid templates and evaluation items.
 */
class ConfigurationOperationTest {

    private static final String TEMPLATE = "oatr_reviewactivitytpl";

    @BeforeEach
    void setUp() {
        // Clears the store so references and deletions in one test cannot affect another.
        Host.reset();
    }

    @Test
    void templateSaveStampsTheChangeAndLeavesANewTemplateDisabled() {
        // The template is only created, so this save stores it. Enable comes back "0" although the
        // test never sets it, and contentchangetime is stamped.
        DynamicObject template = create(TEMPLATE, "name", "Yearly");
        assertTrue(runOn("save", TEMPLATE, template, option()).isSuccess());
        DynamicObject stored = load(template);
        assertEquals("0", stored.getString("enable"));
        assertNotNull(stored.getDate("contentchangetime"));
    }

    @Test
    void templateEnableChecksTheTalentMapFirst() {
        // The talent map entry has only an x-axis dimension, its x scale starts with an empty
        // value, and the replace blanks the block whose customNumber is "2". The replace only
        // works if that exact fragment appears in the generated JSON.
        DynamicObject template = create(TEMPLATE, "enable", "0");
        DynamicObject map = template.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", save("oatr_reviewdimension"));
        map.set("talentmapconfig_tag", talentMap("score", Arrays.asList("", "80"), "score", Arrays.asList("50"),
                Collections.<String>emptyList(), 6).replace("\"customNumber\":\"2\"", "\"customNumber\":\"\""));
        update(template);
        // Every gap is reported in a single message, and the template stays disabled.
        OperationResult refused = run("enable", TEMPLATE, option(), template);
        assertEquals(Collections.singletonList("请按要求填写“是否允许在盘点活动中调整”、“宫格类型”、“纵轴”、“划线标准”、“宫格序号”。"),
                messages(refused));
        assertEquals("0", load(template).getString("enable"));

        // Filling referstrategy, the grid template and the y-axis dimension, and giving the x
        // scale two values, lets enable pass and store "1".
        map.set("referstrategy", "1");
        map.set("gridtemplate", save("oatr_gridtemplate"));
        map.set("yaxisdim", save("oatr_reviewdimension"));
        map.set("talentmapconfig_tag", talentMap("score", Arrays.asList("60", "80"), "score", Arrays.asList("50"),
                Collections.<String>emptyList(), 6));
        update(template);
        assertTrue(run("enable", TEMPLATE, option(), template).isSuccess());
        assertEquals("1", load(template).getString("enable"));
    }

    @Test
    void templateDeleteIsRefusedWhileAnActivityTheUserCollaboratesOnUsesIt() {
        DynamicObject used = save(TEMPLATE);
        DynamicObject unused = save(TEMPLATE);
        // The used template is referenced by an activity that has a group row with USER as
        // collaborator and colstatus "1".
        DynamicObject activity = save("oatr_reviewactivity", "activitytemplate", used);
        DynamicObject group = create("oatr_reviewgroup", "reviewactivity", activity);
        DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
        row.set("collaborator", USER);
        row.set("colstatus", "1");
        update(group);
        // Both templates go in one call; only the unused one is deleted.
        OperationResult result = run("delete", TEMPLATE, option(), used, unused);
        assertEquals(Collections.singletonList("“我协作的盘点活动”的字段“盘点活动模板”引用了此数据，不能被删除。"), messages(result));
        assertNotNull(load(used));
        assertNull(load(unused));
    }

    @Test
    void evaluationSchemeDeleteIsRefusedWhileADimensionUsesIt() {
        DynamicObject used = save("oatr_evaluationscheme");
        DynamicObject unused = save("oatr_evaluationscheme");
        DynamicObject template = create(TEMPLATE);
        // The used scheme is referenced from a dimension row of a template.
        template.getDynamicObjectCollection("dimesionentry").addNew().set("evaluationscheme", used);
        update(template);
        OperationResult result = run("delete", "oatr_evaluationscheme", option(), used, unused);
        assertEquals(Collections.singletonList("“盘点维度评估方案”已被引用，无法删除。"), messages(result));
        assertNotNull(load(used));
        assertNull(load(unused));
    }

    @Test
    void reviewToolSchemeDeleteIsRefusedWhileAReviewToolUsesIt() {
        DynamicObject used = save("oatr_reviewtoolscheme");
        DynamicObject unused = save("oatr_reviewtoolscheme");
        DynamicObject tool = create("oatr_reviewtool");
        // The used scheme is referenced from an outer-tool row of a review tool.
        tool.getDynamicObjectCollection("entryentity_outer").addNew().set("outer_tool", used);
        update(tool);
        OperationResult result = run("delete", "oatr_reviewtoolscheme", option(), used, unused);
        assertEquals(Collections.singletonList("“盘点工具评估方案”已被引用，无法删除。"), messages(result));
        assertNotNull(load(used));
        assertNull(load(unused));
    }

    /**
     * Builds gridconfig_tag JSON with one block numbered 3. The name and description are inserted
     * unescaped, so they must not contain quotes or backslashes.
     */
    private static String grid(String name, String desc) {
        return "{\"gridBlocks\":[{\"customNumber\":\"3\",\"name\":{\"text\":\"" + name + "\"},\"desc\":{\"text\":\"" + desc + "\"}}]}";
    }

    /**
     * For example, repeat(3) gives "xxx"; it is used to hit the length limits exactly.
     */
    private static String repeat(int length) {
        return String.join("", Collections.nCopies(length, "x"));
    }

    @Test
    void gridTemplateSaveAndSubmitCheckTheBlocks() {
        DynamicObject unnamed = create("oatr_gridtemplate", "gridconfig_tag", grid("", ""));
        // An empty name text and, below, a name object with no text both count as a missing name.
        assertEquals(Collections.singletonList("请填写“宫格名称”。"), messages(runOn("save", "oatr_gridtemplate", unnamed, option())));
        DynamicObject noTexts = create("oatr_gridtemplate", "gridconfig_tag", "{\"gridBlocks\":[{\"customNumber\":\"3\",\"name\":{},\"desc\":{}}]}");
        assertEquals(Collections.singletonList("请填写“宫格名称”。"), messages(runOn("save", "oatr_gridtemplate", noTexts, option())));
        // At 101 and 256 characters, name and description each go one past their limits of 100 and
        // 255, so each gets its own message naming block 3.
        DynamicObject tooLong = create("oatr_gridtemplate", "gridconfig_tag", grid(repeat(101), repeat(256)));
        assertEquals(Arrays.asList("字段“3号宫格名称”输入长度超出限定范围[0,100]。", "字段“3号宫格描述”输入长度超出限定范围[0,255]。"),
                messages(runOn("save", "oatr_gridtemplate", tooLong, option())));

        // Exactly 100 and 255 characters pass, and submit moves the status from A to B.
        DynamicObject valid = save("oatr_gridtemplate", "gridconfig_tag", grid(repeat(100), repeat(255)), "status", "A");
        assertTrue(run("submit", "oatr_gridtemplate", option(), valid).isSuccess());
        assertEquals("B", load(valid).getString("status"));
    }

    @Test
    void evaluationItemSaveNeedsAnExistingEnabledCapacityItem() {
        DynamicObject enabled = save("hbss_capacityitem", "enable", "1");
        DynamicObject disabled = save("hbss_capacityitem", "enable", "0");
        DynamicObject gone = save("hbss_capacityitem", "enable", "1");
        // The gone item is stored and then deleted, so the evaluation item refers to an id that
        // has no row.
        new HRBaseServiceHelper("hbss_capacityitem").deleteByFilter(new QFilter("id", "=", gone.getLong("id")).toArray());
        DynamicObject good = create("oatr_evaluationitem", "capacityitem", enabled);
        assertTrue(runOn("save", "oatr_evaluationitem", good, option()).isSuccess());
        assertNotNull(load(good));
        // The disabled item (enable "0") and the deleted item are each refused with their own
        // message.
        assertEquals(Collections.singletonList("仅可引用使用状态为“可用”的能力素质项。"),
                messages(runOn("save", "oatr_evaluationitem", create("oatr_evaluationitem", "capacityitem", disabled), option())));
        assertEquals(Collections.singletonList("能力素质项已不存在，可能被其他人删除了。"),
                messages(runOn("save", "oatr_evaluationitem", create("oatr_evaluationitem", "capacityitem", gone), option())));
    }

    /** The messages of saving an enabled template whose talent map is complete but for the config. */
    private static List<String> talentMapMessages(String config) {
        // The template is enabled and every talent map field except the config is filled, so any
        // message must come from the config.
        DynamicObject template = create(TEMPLATE, "enable", "1");
        DynamicObject map = template.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("referstrategy", "1");
        map.set("gridtemplate", save("oatr_gridtemplate"));
        map.set("xaxisdim", save("oatr_reviewdimension"));
        map.set("yaxisdim", save("oatr_reviewdimension"));
        map.set("talentmapconfig_tag", config);
        return messages(runOn("save", TEMPLATE, template, option()));
    }

    /**
     * Uses a score x-axis cut at the given values, a percent y-axis cut at 30% and 70%, and one
     * 20% ratio.
     */
    private static String scoreMap(String... xScale) {
        return talentMap("score", Arrays.asList(xScale), "percent", Arrays.asList("30%", "70%"), Arrays.asList("20%"), 9);
    }

    @Test
    void talentMapValuesMustBeWellFormed() {
        // Four decimal places pass, as in 80.1234.
        assertEquals(Collections.emptyList(), talentMapMessages(scoreMap("60", "80.1234")));
        // "6a" is not a number, and this case expects only the format message.
        assertEquals(Collections.singletonList("数字格式错误，请重新输入。"), talentMapMessages(talentMap("score",
                Arrays.asList("6a", "50"), "score", Arrays.asList("1"), Arrays.asList("150%"), 6)));
        // Cut values must rise: 80 followed by 60 is refused.
        assertEquals(Collections.singletonList("请按从小到大的顺序输入划线标准值。"), talentMapMessages(scoreMap("80", "60")));
        // Five decimal places, as in 80.12345, go past the allowed length.
        assertEquals(Collections.singletonList("字段“划线标准”输入长度超出限定范围。"), talentMapMessages(scoreMap("60", "80.12345")));
        // Grade values are compared across their comma lists, so "A" and "A,B" both contain A and
        // count as a duplicate.
        assertEquals(Collections.singletonList("划线标准重复。"), talentMapMessages(talentMap("grade",
                Arrays.asList("A", "A,B"), "score", Arrays.asList("1"), Arrays.asList("20%"), 6)));
        // The ratios 60% and 50% add up to 110%, more than 100%.
        assertEquals(Collections.singletonList("字段“分布比例”总比例不能超过100%。"), talentMapMessages(talentMap("score",
                Arrays.asList("60"), "score", Arrays.asList("1"), Arrays.asList("60%", "50%"), 4)));
        // Three decimal places in a ratio, as in 10.123%, are refused.
        assertEquals(Collections.singletonList("字段“分布比例”输入长度超出限定范围。"), talentMapMessages(talentMap("score",
                Arrays.asList("60"), "score", Arrays.asList("1"), Arrays.asList("10.123%"), 4)));
        // The replace swaps the generated block name "Block 4" for 101 characters, which trips the
        // block name length check.
        assertEquals(Collections.singletonList("字段“宫格名称”输入长度超出限定范围。"),
                talentMapMessages(scoreMap("60", "80").replace("Block 4", repeat(101))));
    }
}
