package com.syvilin.structure.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Reads CSV text (a header row, then one row a record) into a JSON array of objects keyed by
 * header. Fields may be quoted; a quoted field may hold commas, line breaks and doubled quotes.
 */
@Component
@RequiredArgsConstructor
public class CsvParser {

    private final StructureJsonMapper structureJsonMapper;

    /**
     * The schema's header swaps replace the CSV's header names in order; headers past the end of
     * the swaps keep their own names. Blank lines are skipped.
     */
    public String getJsonFromCsv(String csv, CsvSchema schema) {
        List<List<String>> rows = parse(csv);
        List<Map<String, String>> result = new ArrayList<>();
        if (rows.isEmpty()) {
            return structureJsonMapper.write(result);
        }
        List<String> headers = new ArrayList<>(rows.get(0));
        // Swaps past the last header are ignored: with two headers and three swaps, only the two
        // headers are renamed.
        for (int i = 0; i < headers.size() && i < schema.getHeaderSwaps().size(); i++) {
            headers.set(i, schema.getHeaderSwaps().get(i));
        }
        for (List<String> row : rows.subList(1, rows.size())) {
            Map<String, String> record = new LinkedHashMap<>();
            // A short row leaves out its missing columns, and cells past the last header are
            // dropped.
            for (int i = 0; i < headers.size() && i < row.size(); i++) {
                record.put(headers.get(i), row.get(i));
            }
            result.add(record);
        }
        return structureJsonMapper.write(result);
    }

    /**
     * A quote can open anywhere in a field, and text around a quoted part joins the same field:
     * a"b,c"d reads as the one field ab,cd.
     */
    private List<List<String>> parse(String csv) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    // Inside quotes, a doubled quote is one literal quote, and the second one is
                    // skipped.
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                endRow(rows, row, field);
                row = new ArrayList<>();
            } else if (c != '\r') {
                // A carriage return outside quotes is dropped, so CRLF lines read like LF lines;
                // inside quotes it is kept.
                field.append(c);
            }
        }
        // The last row has no line break to end it. A trailing newline leaves an empty line here,
        // which endRow drops.
        endRow(rows, row, field);
        return rows;
    }

    /**
     * Adds the last field to the row and keeps the row unless the line was blank.
     */
    private void endRow(List<List<String>> rows, List<String> row, StringBuilder field) {
        row.add(field.toString());
        field.setLength(0);
        // A blank line is a single empty field. A line of only commas is kept as a row of empty
        // fields.
        if (row.size() > 1 || !row.get(0).isEmpty()) {
            rows.add(row);
        }
    }
}
