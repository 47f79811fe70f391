/*
 * Example start: does the ERP platform's part when a replacement-plan bill is saved. It builds the
 * bill from a CSV file (a header row of field keys, then one line for each row of the groupentity
 * entry; dates as yyyy-MM-dd, an empty cell an unset field), loading only the fields that the
 * validator names, runs ProgrameReplacementSaveValidator on it and prints what it reports.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.mmc.fmm.opplugin.replacement.ProgrameReplacementSaveValidator;

public final class SaveReplacementPlan {

    private SaveReplacementPlan() {
    }

    public static void main(String[] args) throws Exception {
        List<String> messages = save(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        if (messages.isEmpty()) {
            System.out.println("The bill passed the save checks.");
        }
        messages.forEach(System.out::println);
    }

    /** Saves one bill for each CSV text, all in one operation, and returns the validator's messages. */
    public static List<String> save(String... csvBills) throws ParseException {
        ProgrameReplacementSaveValidator validator = new ProgrameReplacementSaveValidator();
        Set<String> fieldKeys = validator.preparePropertys();
        DynamicObjectType billType = new DynamicObjectType("replacementplan");
        ExtendedDataEntity[] bills = new ExtendedDataEntity[csvBills.length];
        for (int i = 0; i < csvBills.length; i++) {
            DynamicObject bill = new DynamicObject(billType);
            DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection("groupentity");
            List<String> lines = Arrays.asList(csvBills[i].trim().split("\r?\n"));
            String[] header = lines.get(0).split(",", -1);
            for (String line : lines.subList(1, lines.size())) {
                String[] cells = line.split(",", -1);
                DynamicObject row = new DynamicObject(billType);
                for (int column = 0; column < header.length; column++) {
                    String key = header[column].trim();
                    String cell = column < cells.length ? cells[column].trim() : "";
                    if (fieldKeys.contains(key) && !cell.isEmpty()) {
                        row.set(key, value(key, cell));
                    }
                }
                entryEntities.add(row);
            }
            bills[i] = new ExtendedDataEntity(bill);
        }
        validator.setDataEntities(bills);
        validator.validate();
        return validator.getErrorMessages();
    }

    private static Object value(String key, String cell) throws ParseException {
        if (key.endsWith("_id")) {
            return Long.valueOf(cell);
        }
        if (key.endsWith("date")) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(cell);
        }
        return "reppriority".equals(key) ? Integer.valueOf(cell) : cell;
    }
}
