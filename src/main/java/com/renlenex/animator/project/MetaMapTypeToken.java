/*
 * Captures HashMap<String, Object> as the target type when DraftMeta.serialize reads JSON back.
 */
package com.renlenex.animator.project;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class MetaMapTypeToken extends TypeToken<HashMap<String, Object>> {
}
