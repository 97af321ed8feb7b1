// Stand-in for the host platform's algo GroupbyDataSet: one row per distinct group key, with aggregates.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class GroupbyDataSet {

    private final DataSet source;

    private final String[] groupFields;

    private final List<String> concatFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    /** The field's values of a group joined with commas, nulls left out; null when all are null. */
    public GroupbyDataSet groupConcat(String field) {
        concatFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<String> names = new ArrayList<>(Arrays.asList(groupFields));
        names.addAll(concatFields);
        List<Map<String, Object>> rows = new ArrayList<>();
        groups.forEach((key, members) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < groupFields.length; i++) {
                row.put(groupFields[i], key.get(i));
            }
            for (String field : concatFields) {
                String joined = members.stream().map(m -> m.get(field)).filter(Objects::nonNull)
                        .map(String::valueOf).collect(Collectors.joining(","));
                row.put(field, joined.isEmpty() ? null : joined);
            }
            rows.add(row);
        });
        return new DataSet(names, rows);
    }
}
