package com.renlenex.animator.activities;

/**
 * The first frame load, started once the drawing view is ready; it works as FramesLoadTask.
 */
final class FirstFramesLoadTask extends FramesLoadTask
{
    FirstFramesLoadTask(final EditorActivity activity, final EditorActivity.OnFinishedCallback callback) {
        super(activity, callback);
    }
}
