/*
 * Runs a scripted example and returns what it printed; the other test classes share play, and one
 * test checks a single-entity template export.
 */
package kd.hr.expt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Example;

class ExportByTemplateTest {

    /**
     * System.out goes to a UTF-8 buffer for the run and is restored in finally, even when
     * Example.play throws.
     */
    static String play(String dataFile) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Example.play(Path.of(dataFile));
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void singleEntityTemplateExportWritesHeaderRecordsAndEntryRows() throws Exception {
        String shown = play("examples/se_export.json");
        assertTrue(shown.contains("[download] 员工信息.xlsx"), shown);
        assertTrue(shown.contains("工号\t姓名\t年龄\t月薪\t出生日期\t已婚\t部门\t性别\t学校\t学历\t毕业日期\n"), shown);
        // The entry's second row leaves the header columns empty and fills only the entry columns;
        // the department prints as number##name.
        assertTrue(shown.contains("E001\t张三\t30\t12,000.50\t1994-03-15\t是\tD01##研发部\t男\t北京大学\t本科\t2016-07-01\n"
                + "\t\t\t\t\t\t\t\t清华大学\t硕士\t2019-07-01\n"
                + "E002\t李四\t26\t9,800.00\t1998-11-02\t否\tD02##人事部\t女"), shown);
        assertTrue(shown.contains("导出完成，共导出 3 条数据"), shown);
    }
}
