package de.evbenia.views.table.entities;

import de.evbenia.core.actions.OnCellClickAction;

import java.util.Objects;

/**
 * This class encloses all descriptions of one column.
 */
public class ColumnDescription {

    private static final String VALUE_CENTER = "center";
    private static final String VALUE_RIGHT = "right";
    private static final String VALUE_BOTTOM = "bottom";

    /** All possible alignment types. */
    public static final String[] alignments = { "top-left", "top-center",
            "top-right", "center-left", "center", "center-right", "bottom-left",
            "bottom-center", "bottom-right" };

    /** Path relative to the encloseing entity. */
    public String path = "";
    /** Is data editable for this column? */
    public boolean isEditEnabled;
    private String hAlignment, vAlignment;

    /**
     * Retrieves the alignment string, derived from the vertical and horizontal alignment.
     * @return The combined alignment, e.g. <code>top-left</code>, <code>center</code> or <code>bottom-right</code>.
     */
    public String getAlignment() {
        // This recomputes and stores alignment from vAlignment and hAlignment. For example,
        // center/right gives "center-right" and center/center gives "center". Any vertical value
        // other than center or bottom counts as top, and bottom/right gives "bottom-right". For
        // center with a null horizontal value, and without any of the two parts, the stored
        // alignment is kept.
        if (vAlignment == null && hAlignment == null)
            return alignment;
        if (VALUE_CENTER.equals(vAlignment)) {
            if (hAlignment != null)
                alignment = "center" + ("center".equals(hAlignment) ? "" : "right".equals(hAlignment) ? "-right" : "-left");
        } else
            alignment = ("bottom".equals(vAlignment) ? "bottom" : "top") + ("center".equals(hAlignment) ? "-center" : "right".equals(hAlignment) ? "-right" : "-left");
        return alignment;
    }

    /**
     * Retrieves the fixed index for the alignment field, corresponding to {@link #alignments}.
     * @return Index related to the internal order.
     */
    public int getAlignmentIndex() {
        // A null alignment and any value not in the array, such as "bottom", both yield 3. This
        // matches setAlignment, which stores null for index 3.
        for (int i = 0; i < alignments.length; ++i) {
            String candidate = alignments[i];
            if (Objects.equals(candidate, alignment))
                return i;
        }
        return 3;
    }

    /**
     * Sets the appropriate alignment string on the given index.
     * @param index Within {@link #alignments} array; index 3 and out-of-range values reset the alignment.
     */
    public void setAlignment(int index) {
        // Valid indices are 0..8, the length of alignments. Index 3 and null are treated as the
        // same default value.
        if (index >= 0 && index != 3 && index < 9) // The default alignment is stored as null
            alignment = alignments[index];
        else
            alignment = null;
    }

    private String alignment;
    /** Format text. */
    public String format = "";
    /** Flag for the display of zero values. */
    public boolean no0Values;

    /** Link of the column. */
    public String link = "";

    /** Click action's ID to invoke. */
    public String action;

    /** The action to invoke for the column access. */
    public OnCellClickAction clickAction;

    @Override
    public String toString() {
        // This gives, for example, ColumnDescription('a/b', read only).
        StringBuilder text = new StringBuilder("ColumnDescription('");
        text.append(path).append("', ")
        .append(isEditEnabled ? "editable" : "read only")
        .append(')');
        return text.toString();
    }
}
