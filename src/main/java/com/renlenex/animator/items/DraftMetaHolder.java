/*
 * Mutable wrapper holding one DraftMeta reference that callers may replace.
 */
package com.renlenex.animator.items;

import com.renlenex.animator.project.DraftMeta;

public final class DraftMetaHolder {
    public DraftMeta draftMeta;
    public DraftMetaHolder(DraftMeta draftMeta) {
        this.draftMeta = draftMeta;
    }
}
