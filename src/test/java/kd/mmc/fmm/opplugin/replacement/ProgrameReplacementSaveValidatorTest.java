package kd.mmc.fmm.opplugin.replacement;

import static example.SaveReplacementPlan.save;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** Saves bills given as CSV through the example start, as the platform would. */
class ProgrameReplacementSaveValidatorTest {

    private static final String HEADER =
        "groupid,entryreplacegroup,reppriority,entrymaterial_id,entryauxproperty_id,entryversion_id,entryvaliddate,entryinvaliddate,prodtype\n";

    /** A row of group R01, priority 1, with no auxiliary property or version and production type D. */
    private static String row(String groupId, int material, String validDate, String invalidDate) {
        return groupId + ",R01,1," + material + ",0,0," + validDate + "," + invalidDate + ",D\n";
    }

    private static String duplicate(int row) {
        return "替代组分录第" + row + "行，同一“替代组号”、“优先级”和生效区间下，“物料”、“辅助属性”和“版本”存在重复行。";
    }

    @Test
    void preparePropertysNamesEveryFieldThatIsRead() {
        assertEquals(new HashSet<>(asList("entryreplacegroup", "reppriority", "entryvaliddate", "entryinvaliddate",
                "groupid", "prodtype", "proentryid", "entryversion_id", "entrymaterial_id", "entryauxproperty_id")),
            new ProgrameReplacementSaveValidator().preparePropertys());
    }

    @Test
    void reportsTheSecondOfTwoDuplicateRows() throws Exception {
        assertEquals(asList(duplicate(2)),
            save(HEADER + row("", 1, "2099-01-01", "2099-06-30") + row("", 1, "2099-03-01", "")));
    }

    @Test
    void reportsRowsWhoseProductionTypeIsNotD() throws Exception {
        assertEquals(asList("替代组分录第1行，“生产类型”不等于“材料”时，不允许进行替代（“替代组号”不允许有值）。"),
            save(HEADER + ",R01,1,1,0,0,,,C\n"));
    }

    @Test
    void datesDecideWhichRowsAreCompared() throws Exception {
        // Expired rows are skipped, open ends are checked.
        assertEquals(asList(duplicate(4)), save(HEADER + row("", 1, "2020-01-01", "2020-12-31")
            + row("", 1, "2020-01-01", "2020-12-31") + row("", 1, "", "") + row("", 1, "", "")));
        // Ranges that only touch overlap; ranges a day apart do not.
        assertEquals(asList(duplicate(2)), save(HEADER + row("", 1, "2099-01-01", "2099-01-10")
            + row("", 1, "2099-01-10", "2099-01-20") + row("", 2, "2099-02-01", "2099-02-10")
            + row("", 2, "2099-02-11", "2099-02-20")));
        // A row that bridges two clusters merges them, but rows of one material are duplicates only
        // where their own ranges overlap.
        assertEquals(asList(duplicate(5)), save(HEADER + row("", 1, "2099-01-01", "2099-01-10")
            + row("", 2, "2099-01-20", "2099-01-30") + row("", 3, "2099-01-05", "2099-01-25")
            + row("", 2, "2099-01-02", "2099-01-03") + row("", 2, "2099-01-28", "2099-01-29")));
    }

    @Test
    void rowsAreComparedWithinOneBillAndOnceForEachGroupId() throws Exception {
        String bill = HEADER + row("", 1, "", "") + row("", 1, "", "") + row("", 1, "", "");
        assertEquals(asList(duplicate(2), duplicate(3)), save(bill));
        assertEquals(asList(duplicate(2), duplicate(3), duplicate(2), duplicate(3)), save(bill, bill));
        assertEquals(emptyList(), save(HEADER + row("G1", 1, "", "") + row("G1", 1, "", "")));
    }
}
