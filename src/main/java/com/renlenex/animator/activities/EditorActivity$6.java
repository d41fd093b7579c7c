package com.renlenex.animator.activities;

/**
 * The first frame load, started once the drawing view is ready; it works as EditorActivity$39.
 */
final class EditorActivity$6 extends EditorActivity$39
{
    EditorActivity$6(final EditorActivity activity, final EditorActivity.OnFinishedCallback callback) {
        super(activity, callback);
    }
}
