package garteto.blend;

/**
 * Blend modes as stored by older versions; BlendMode.fromSourceBlendMode maps them.
 */
public enum SourceBlendMode {
    NORMAL,
    MULTIPLY,
    LIGHTEN,
    DARKEN,
    SCREEN,
    XOR,
    ADD,
    OVERLAY
}
