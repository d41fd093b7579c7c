package com.renlenex.animator.videogenerator;

import java.io.File;

/**
 * Holds the settings of a video export: VideoOptions, its resolution and its container format.
 */
public final class ProjectVideoGenerator {

    private ProjectVideoGenerator() {
    }

    public enum VideoResolution {
        p496
    }

    /**
     * The name is the file extension, e.g. "mp4".
     */
    public enum VideoFormat {
        mp4, webm
    }

    public static final class VideoOptions {
        private int fps;
        /** Whole seconds. */
        private int duration;
        private String outputDir;
        /** The file name without its extension. */
        private String outputName;
        private VideoResolution resolution;
        private VideoFormat format;

        /**
         * speed and audioPath are not kept: the frames play at fps, without sound.
         */
        public VideoOptions(int fps, float speed, int duration, String outputPath, VideoResolution resolution,
                            VideoFormat format, String audioPath) {
            this.fps = fps;
            this.duration = duration;
            this.resolution = resolution;
            this.format = format;
            setOutputPath(outputPath);
        }

        /**
         * Splits the path into its folder and its name without the extension, so that
         * ".../draft.mp4" gives ".../" and "draft".
         */
        public void setOutputPath(String outputPath) {
            if (outputPath == null) {
                outputDir = null;
                outputName = null;
                return;
            }
            File file = new File(outputPath);
            outputDir = file.getParent();
            outputName = file.getName();
            int dot = outputName.lastIndexOf('.');
            if (dot > 0) {
                outputName = outputName.substring(0, dot);
            }
        }

        public String getOutputDir() {
            return outputDir;
        }

        public String getOutputName() {
            return outputName;
        }

        public int getFps() {
            return fps;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public VideoResolution getResolution() {
            return resolution;
        }

        public VideoFormat getFormat() {
            return format;
        }

        public void setFormat(VideoFormat format) {
            this.format = format;
        }
    }
}
