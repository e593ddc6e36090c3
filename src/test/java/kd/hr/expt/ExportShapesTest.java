/*
 * Plays example export scripts and searches the transcript, in which each sheet starts with a
 * "sheet:" line, cells are separated by tabs and rows end in newlines. Each test covers one
 * workbook layout: an import template, entities side by side on one sheet, one sheet per entity
 * with sheet-name rules, a filled custom template, and per-kind value formatting.
 */
package kd.hr.expt;

import static kd.hr.expt.ExportByTemplateTest.play;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ExportShapesTest {

    @Test
    void importTemplateWritesItsHeaderRowsAndBasedataByImptattr() throws Exception {
        String shown = play("examples/impt_export.json");
        // The expected header has four rows: entity number, field keys, captions, and the basedata
        // attribute per column. Values then follow that attribute: job as number J01, mentorjob as
        // name 经理, lastjob as number##name "J01##工程师", and multi-basedata skills joined by commas,
        // "S01,S02".
        assertTrue(shown.contains("hrpi_staff\t\t\t\t\t\nnumber\tname\tjob\tmentorjob\tlastjob\tskills.number\n"
                + "工号\t姓名\t职位\t导师职位\t前职位\t技能\n\t\tnumber\tname\tnumber_name\tnumber\n"
                + "P007\t赵六\tJ01\t经理\tJ01##工程师\tS01,S02\nP008\t钱七\tJ02\t工程师\t\tS03\n"), shown);
    }

    @Test
    void severalEntitiesStandSideBySideOnOneSheet() throws Exception {
        String shown = play("examples/mess_export.json");
        // Entry rows after the first leave the main record's columns empty, as in "\t\t王芳".
        assertTrue(shown.contains("工号\t姓名\t成员姓名\t关系\nE001\t张三\t张小三\t子女\n\t\t王芳\t配偶\nE002\t李四\t李小四\t子女\n"), shown);
    }

    @Test
    void eachEntityGetsASheetNamedByAliasOrLegalName() throws Exception {
        String shown = play("examples/mems_export.json");
        // Main entity first, then each related entity in turn; 2 + 2 + 2 records give the 6 in the
        // total line below.
        assertTrue(shown.contains("sheet: 员工\n工号\t姓名\nE001\t张三\nE002\t李四\n"
                + "sheet: 家属\n员工\t姓名\nE001\t张小三\nE002\t李小四\n"
                + "sheet: 教育培训记录\n员工\t课程\t学时\nE001\t安全培训\t8.0\nE001\t管理\t16.5\n"), shown);
        assertTrue(shown.contains("共导出 6 条数据"), shown);
    }

    @Test
    void aliasesBecomeLegalSheetNamesUniqueWithin31Characters() throws Exception {
        String alias = "Family members and training records of";
        JSONObject data = JSON.parseObject(Files.readString(Path.of("examples/mems_export.json")));
        // Relations 0 and 1 are the two related entities; both get aliases longer than 31
        // characters that share their first 31.
        JSONArray relations = data.getJSONObject("records").getJSONArray("hies_diaetplconf").getJSONObject(0).getJSONArray("entityrelation");
        relations.getJSONObject(0).put("rentityalias", alias + " A");
        relations.getJSONObject(1).put("rentityalias", alias + " B");
        // The slash is expected to be dropped from the sheet name, giving 员工档案.
        data.getJSONObject("records").getJSONArray("hies_diaetplconf").getJSONObject(0).put("mainentityalias", "员工/档案");
        Path file = Files.createTempFile("mems", ".json");
        Files.writeString(file, data.toJSONString());
        String shown = play(file.toString());
        assertTrue(shown.contains("sheet: 员工档案\n工号\t姓名\nE001\t张三\n"), shown);
        // The alias with " A" is 40 characters long and is cut to its first 31.
        assertTrue(shown.contains("sheet: " + alias.substring(0, 31) + "\n员工\t姓名\nE001\t张小三\n"), shown);
        // The alias with " B" cuts to the same 31 characters, so it gets "(1)" after its first 28,
        // keeping 28 + 3 = 31.
        assertTrue(shown.contains("sheet: " + alias.substring(0, 28) + "(1)\n员工\t课程\t学时\nE001\t安全培训"), shown);
    }

    @Test
    void customTemplateLayoutIsFilledAndDescriptionSheetKept() throws Exception {
        String shown = play("examples/tpl_attachments.json");
        // The template's title row and captions are kept, and money is written with thousands
        // separators and two decimals, as in 8,000.00 and 9,500.50.
        assertTrue(shown.contains("sheet: 员工花名册\n员工花名册（自定义模板）\n姓名\tnumber\t部门\t月薪\n"
                + "张三\tE001\t研发部\t8,000.00\n李四\tE002\t研发部\t9,500.50\n"), shown);
        // The description sheet is kept ahead of the generated data sheet.
        assertTrue(shown.contains("sheet: 填写说明\n本文件由导出生成，工号唯一。\nsheet: 员工\n工号\t姓名\nE001\t张三\nE002\t李四\n"), shown);
    }

    @Test
    void eachFieldKindIsFormattedByItsConverterBranch() throws Exception {
        String shown = play("examples/field_kinds.json");
        // One record covers every field kind: currency name, amount at scale 2, higher-scale
        // decimals, an empty cell, date, datetime, time, and division. The masked value keeps only
        // its first and last characters.
        assertTrue(shown.contains("E001\t人民币\t1,234.50\t3.1416\t0.1250\t\t2020-05-01\t2026-12-01 08:30:15\t09:30:00\t北京市\t"
                + "1****************4\t\n"), shown);
    }
}
