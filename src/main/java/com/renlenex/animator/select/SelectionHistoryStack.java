/*
 * Keeps a bounded undo history of selection states, each either a file on disk or a list of
 * free-crop mask items. push adds at the top and, once the list is full, evicts the oldest item
 * and returns it. pushMask and pop delete the file behind an evicted or popped file item, while
 * clear deletes every file item's file before emptying the list. fromPaths rebuilds a stack of
 * file items from stored path strings.
 */
package com.renlenex.animator.select;

import android.util.Log;

import com.renlenex.animator.freecrop.FreeCropHistoryItem;

import java.io.File;
import java.util.ArrayList;

public final class SelectionHistoryStack<E> {
    ArrayList<SelectionHistoryItem> items;
    /**
     * Both constructors set this to 20; push compares the current size against it.
     */
    int capacity = 0;

    /**
     * One history entry; type tells which of file or mask the entry carries.
     */
    public static final class SelectionHistoryItem {
        File file = null;
        ArrayList<FreeCropHistoryItem> mask;
        SelectionHistoryType type;

        public SelectionHistoryItem(File file) {
            this.file = file;
            this.type = SelectionHistoryType.File;
        }

        public SelectionHistoryItem(ArrayList<FreeCropHistoryItem> mask) {
            this.mask = mask;
            this.type = SelectionHistoryType.Mask;
        }

        public enum SelectionHistoryType {
            File,
            Mask
        }
    }

    public SelectionHistoryStack() {
        this.items = new ArrayList<>();
        this.capacity = 20;
    }

    /**
     * The size argument is not read. Each file becomes a file item in list order, so the last path
     * ends up on top.
     */
    private SelectionHistoryStack(ArrayList<File> files, int size) {
        ArrayList<SelectionHistoryItem> newItems = new ArrayList<>(20);
        for (int i = 0; i < files.size(); i++) {
            newItems.add(new SelectionHistoryItem(files.get(i)));
        }
        this.items = newItems;
        this.capacity = 20;
    }

    public final void clear() {
        if (this.items != null) {
            for (int j = 0; j < this.items.size(); j++) {
                SelectionHistoryItem item = this.items.get(j);
                if (item.type == SelectionHistoryItem.SelectionHistoryType.File && item.file != null) {
                    // The log line records whether each delete succeeded.
                    Log.e("ex1", item.file.getAbsolutePath() + " deleted = " + item.file.delete());
                }
            }
            this.items.clear();
        }
    }

    /**
     * Evicts index 0, the oldest entry, only when the size equals capacity. For example, with 20
     * held the bottom item is removed and returned. Plain push leaves an evicted item's file on
     * disk, so the caller must release it.
     */
    public final SelectionHistoryItem push(SelectionHistoryItem element) {
        SelectionHistoryItem oldItem = null;
        if (this.items.size() == this.capacity) {
            oldItem = this.items.remove(0);
        }
        this.items.add(element);
        return oldItem;
    }

    public final SelectionHistoryItem pushMask(ArrayList<FreeCropHistoryItem> mask) {
        SelectionHistoryItem item = push(new SelectionHistoryItem(mask));
        // Only a file item that has a file gets its file deleted; an evicted mask item is returned
        // untouched.
        if (!(item == null || item.type != SelectionHistoryItem.SelectionHistoryType.File || item.file == null)) {
            item.file.delete();
        }
        return item;
    }

    /**
     * Returns null on an empty stack. A returned file item's file has already been deleted, so
     * only its path remains usable.
     */
    public final SelectionHistoryItem pop() {
        SelectionHistoryItem item = null;
        if (this.items.size() > 0) {
            item = this.items.remove(this.items.size() - 1);
            if (!(item == null || item.type != SelectionHistoryItem.SelectionHistoryType.File || item.file == null)) {
                item.file.delete();
            }
        }
        return item;
    }

    public final SelectionHistoryItem peekFromTop(int index) {
        // Index 0 is the top. For example, with 5 items, index 1 reads position 3, and an index of
        // 5 or more returns null. The index must not be negative.
        int mainIndex = (this.items.size() - 1) - index;
        if (mainIndex >= 0) {
            return this.items.get(mainIndex);
        }
        return null;
    }

    public static SelectionHistoryStack<SelectionHistoryItem> fromPaths(ArrayList<String> paths) {
        ArrayList<File> files = new ArrayList<>(20);
        for (int i = 0; i < paths.size(); i++) {
            files.add(new File(paths.get(i)));
        }
        return new SelectionHistoryStack<>(files, 20);
    }
}
