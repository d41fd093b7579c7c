/*
 * Captures the DraftMeta type for Gson's toJsonTree call in DraftMeta.serialize.
 */
package com.renlenex.animator.project;

import com.google.gson.reflect.TypeToken;

final class DraftMetaTypeToken extends TypeToken<DraftMeta> {
}
