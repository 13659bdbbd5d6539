/*
 * Returns the groupChoice strings of its owner form at the positions whose selectedMask flag is
 * true, in index order. total is the number of strings to return. When groupChoice is null, null
 * is returned.
 */
import java.util.Enumeration;

final class SelectedEnumeration implements Enumeration {

    private boolean[] selected;

    private int index;

    private int returned;

    private int total;

    private AddAccountForm owner;

    public SelectedEnumeration(AddAccountForm form, int totalCount, boolean[] selectedMask) {

        owner = form;
        index = -1;
        returned = 0;
        selected = selectedMask;
        total = totalCount;
    }

    public final boolean hasMoreElements() {
        return total > returned;
    }

    public final Object nextElement() {
        index++;
        // Skips unselected positions. For example, the mask {false, true, true} with total 2
        // yields index 1 and then index 2.
        while (!selected[index]) {
            index++;
        }

        returned++;

        if (owner.groupChoice != null) {
            return owner.groupChoice.getString(index);
        } else {
            return null;
        }
    }
}
