/*
 * Collects rows through chained calls; toString then measures each column's widest cell and pads
 * every cell except the last in each row to that width plus one space. Null cells count as empty,
 * and rows may differ in length, so a column's width comes only from the rows that reach it.
 */
package com.melrelix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays rows of text out in columns padded to their widest cell. With the header displayed, the
 * first row is followed by a line of dashes.
 */
public class TableFormatter
{
    private final List<String[]> rows = new ArrayList<>();
    private boolean displayHeader = true;

    public TableFormatter displayHeader(boolean displayHeader)
    {
        this.displayHeader = displayHeader;
        return this;
    }

    public TableFormatter addRow(String[] row)
    {
        rows.add(row);
        return this;
    }

    @Override
    public String toString()
    {
        // widths grows by one whenever a row is longer than every earlier one, so i ==
        // widths.size() marks a column seen for the first time.
        List<Integer> widths = new ArrayList<>();
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                int width = row[i] == null ? 0 : row[i].length();
                if (i == widths.size()) {
                    widths.add(width);
                } else {
                    widths.set(i, Math.max(widths.get(i), width));
                }
            }
        }
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            text.append(format(rows.get(r), widths)).append('\n');
            // The dash row follows only the first row, with each column's dashes as wide as that
            // column; with no rows the result is empty.
            if (r == 0 && displayHeader) {
                String[] dashes = new String[widths.size()];
                for (int i = 0; i < dashes.length; i++) {
                    dashes[i] = StringUtils.fill('-', widths.get(i));
                }
                text.append(format(dashes, widths)).append('\n');
            }
        }
        return text.toString();
    }

    private static String format(String[] row, List<Integer> widths)
    {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            String cell = row[i] == null ? "" : row[i];
            line.append(cell);
            // The last cell is not padded, so lines have no trailing spaces; with widths [5, 3],
            // the row ["ab", "x"] gives "ab" plus 5 - 2 + 1 = 4 spaces, then "x".
            if (i < row.length - 1) {
                line.append(StringUtils.fill(' ', widths.get(i) - cell.length() + 1));
            }
        }
        return line.toString();
    }
}
